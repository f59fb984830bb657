package de.cm.osm2po.errors;

/**
 * Languages of the error messages; English is the default.
 */
public enum LangEnum {

    EN, DE;

    /**
     * @param code a language code like "de", may be empty or null
     */
    public static LangEnum findByCode(String code) {
        for (LangEnum lang : values()) {
            if (lang.name().equalsIgnoreCase(code)) {
                return lang;
            }
        }
        return EN;
    }
}
