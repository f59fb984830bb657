/*
 * Turns the tags of one way into routing attributes: name, class, speed, one-way type, bridge,
 * tunnel, roundabout and a bit set of allowed access flags. open() reads the "wtr." properties
 * once. It builds a table from flag name to bit position, the final, shuttle-train and polygon
 * masks, and a tag desk. The desk is keyed by "+", "-" or "*" followed by "key" or "key.value",
 * and there are optional regexes that are matched against "key/value". For each way, onTags resets
 * the per-way fields, onTag (and onMainTag through it) accumulates into them, and the getters and
 * isValid then read the result.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DefaultWayTagResolver implements WayTagResolver {

    private static final String PREFIX = "wtr.";
    private static final int PREFIX_LEN = PREFIX.length();


    /**
     * A config key whose remainder starts with '@' names another property that holds a regex; see
     * registerPattern.
     */
    private static final char CFX_PATTERN = '@';
    /**
     * Patterns are matched against key, this delimiter and value joined together, e.g.
     * "highway/track".
     */
    private static final char KV_DELIM = '/';
    private static final String CFX_DENY = "deny.";
    private static final String CFX_ALLOW = "allow.";
    private static final String CFX_MAINTAG = "tag.";
    /**
     * These prefixes let allow, deny and main-tag entries for the same tag live side by side in
     * tagDesk, e.g. "+highway.track" and "*highway.track".
     */
    private static final String MKX_DENY = "-";
    private static final String MKX_ALLOW = "+";
    private static final String MKX_TAG = "*";

    /**
     * One compiled regex shared by every tagDesk key that named the same regex text; keyList holds
     * those prefixed keys in registration order.
     */
    private static class PatternEntry {

        private List<String> keyList = new ArrayList<>(1);
        private Pattern pattern;

        public PatternEntry(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return keyList + "=" + pattern;
        }

        public void addKey(String key) {
            keyList.add(key);
        }
    }

    /**
     * Maps each flag name to its index in flagList, which is its bit position, e.g. "car,bike"
     * gives car=0 and bike=1.
     */
    private Map<String, Integer> flags = new HashMap<>();
    /**
     * "+" and "-" keys hold Integer bit masks, and "*" keys hold int[] main-tag params; onTag
     * casts by that prefix.
     */
    private Map<String, Object> tagDesk = new HashMap<>();
    private List<PatternEntry> patternList = new ArrayList<>();

    private int accessAllowedBits;
    private int accessDeniedBits;
    /**
     * Lowest type level applied so far; starting at MAX_VALUE lets the first main tag of a way
     * always apply.
     */
    private int lastMainTypeLevel = Integer.MAX_VALUE;

    /**
     * isValid accepts a way whose flags contain every bit of at least one of these masks.
     */
    private int[] finalMasks;
    private int nFinalMasks;
    private int shuttleTrainMask;
    private int polyMask;

    private String[] maxSpeedTags;
    /**
     * 0 means no speed tag has been parsed yet; otherwise it is the index just past the tag that
     * set kmh.
     */
    private int lastMaxSpeedTagsIndex;
    private boolean trustValid;

    private String name;
    private String ref;
    private boolean isRefLeadingName;
    private byte clazz;
    /**
     * Set by onTag to 1, -1 or -2, and by getOneWayType to 2 for roundabouts; 0 means no usable
     * oneway tag.
     */
    private int oneWay;
    private boolean isRoundabout;
    private boolean isBridge;
    private boolean isTunnel;

    private int kmh;

    @Override
    public void open(Config config) {
        // Without flagList there is a single flag "car" at bit 0.
        String[] strFlags = config.getProperty(PREFIX + "flagList", "car").split(",");
        for (int i = 0; i < strFlags.length; i++) {
            flags.put(strFlags[i].trim(), i);
        }

        // compiling final mask(s) for 'isValid'
        nFinalMasks = 1;
        // With no finalMask, the default mask 1 requires bit 0, the first name in flagList.
        finalMasks = new int[] {1};
        String strFinalMask = config.getProperty(PREFIX + "finalMask");
        if (strFinalMask != null) {
            // '|' separates alternative masks, and '&' joins names that are all required, e.g.
            // "car&bike|foot" with car=0, bike=1, foot=2 gives masks 3 and 4.
            String[] masks = strFinalMask.split("\\|");
            nFinalMasks = masks.length;
            finalMasks = new int[nFinalMasks];
            for (int i = 0; i < nFinalMasks; i++) {
                finalMasks[i] = flags2int(masks[i], '&');
            }
        }

        // Boolean.valueOf yields false for null and for anything other than "true" ignoring case.
        trustValid = Boolean.valueOf(config.getProperty(PREFIX + "trustValid"));

        // compiling mask for isShuttleTrain
        String strShuttleTrainFlags = config.getProperty(PREFIX + "shuttleTrainMask");
        if (strShuttleTrainFlags != null) {
            // The names are ORed into one mask, and isShuttleTrain requires every one of its bits.
            shuttleTrainMask = flags2int(strShuttleTrainFlags, '|');
        }

        // compiling mask for polygon sign isPolygon
        String strPolyFlags = config.getProperty(PREFIX + "polyMask");
        if (strPolyFlags != null) {
            polyMask = flags2int(strPolyFlags, '|');
        }

        String strMaxSpeedTags = config.getProperty(PREFIX + "maxSpeedTags");
        if (strMaxSpeedTags != null) {
            // List order matters: among the parsed tags, the one with the highest index sets kmh
            // (see onTag).
            String[] tags = strMaxSpeedTags.split(",");
            maxSpeedTags = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                maxSpeedTags[i] = tags[i].trim();
            }
        }

        for (String key : config) {
            if (!key.startsWith(PREFIX)) {
                continue;
            }

            String value = config.getProperty(key);
            // A blank value switches the key off.
            if (""  .equals(value) || null  == value ) {
                continue;
            }

            // E.g. "wtr.allow.highway.track" gives "allow.highway.track", then mapKey
            // "highway.track", then desk key "+highway.track"; keys with none of the three
            // prefixes are ignored here.
            String keyWihoutPrefix = key.substring(PREFIX_LEN);
            if (keyWihoutPrefix.startsWith(CFX_ALLOW)) {
                String mapKey = keyWihoutPrefix.substring(CFX_ALLOW.length());
                // An undeclared flag name throws IllegalArgumentException and ends open.
                tagDesk.put(MKX_ALLOW + mapKey, flags2int(value, '|'));
                registerPattern(MKX_ALLOW, mapKey, config);
            } else if (keyWihoutPrefix.startsWith(CFX_DENY)) {
                String mapKey = keyWihoutPrefix.substring(CFX_DENY.length());
                tagDesk.put(MKX_DENY + mapKey, flags2int(value, '|'));
                registerPattern(MKX_DENY, mapKey, config);
            } else if (keyWihoutPrefix.startsWith(CFX_MAINTAG)) {
                String mapKey = keyWihoutPrefix.substring(CFX_MAINTAG.length());
                tagDesk.put(MKX_TAG + mapKey, mainTagParams2objArr(value));
                registerPattern(MKX_TAG, mapKey, config);
            }
        }
    }

    private void registerPattern(String keyPrefix, String key, Config config) {

        Log log = config.getLog();
        if (key.charAt(0) == CFX_PATTERN) {
            String strPattern = config.getProperty(key.substring(1));
            if (null == strPattern) {
                log.warn("Pattern for '" + key + "' not declared");
                return;
            }
            try {
                Pattern pattern = Pattern.compile(strPattern);
                PatternEntry patternEntry = null;
                for (PatternEntry pe : patternList) {
                    // Pattern does not compare regexes by content, so the source text decides
                    // whether an entry is shared.
                    if (pe.pattern.toString().equals(pattern.toString())) {
                        patternEntry = pe;
                        break;
                    }
                }
                if (null == patternEntry) {
                    patternEntry = new PatternEntry(pattern);
                    patternList.add(patternEntry);
                }
                patternEntry.addKey(keyPrefix + key);
            } catch (PatternSyntaxException pse) {
                // A bad regex is logged rather than thrown; its desk entry stays but is never
                // reached.
                log.error("Wrong Pattern: '" + strPattern + "'\n" + Log.translateError(pse, 3));
            }
        }
    }

    /**
     * Parses comma-separated ints by position, read by onMainTag as type level, clazz, speed and
     * flags. E.g. "1, 11, 120, car|bike" gives {1, 11, 120, 3} with car=0 and bike=1. Non-numeric
     * values throw NumberFormatException.
     */
    private int[] mainTagParams2objArr(String paramsCsv) {
        String[] params = paramsCsv.split(",");
        int paramsCount = params.length;
        int intVals[] = new int[paramsCount];
        for (int i = 0; i < paramsCount; i++) {
            int intVal = 0;
            if (i == 3) {
                // special treatment for 4th param (flags, can be expressed as "|"-expression)
                intVal = flags2int(params[i].trim(), '|');
            } else {
                intVal = Integer.valueOf(params[i].trim());
            }
            intVals[i] = intVal;
        }
        return intVals;
    }

    /**
     * A "0x" value is parsed as hex via Long, so values up to 0xffffffff fit before the cut to
     * int. Otherwise each name sets its bit, e.g. "car|bike" gives 1|2=3. Any failure becomes
     * IllegalArgumentException naming the flag being parsed.
     */
    private int flags2int(String flags, char separator) {
        String flag = flags;
        try {
            if (flag.startsWith("0x")) {
                return Long.valueOf(flag.substring(2).trim(), 16).intValue();
            } else {
                // The backslash makes the separator literal; a bare '|' would act as regex
                // alternation.
                String namedFlags[] = flags.split("\\" + separator);
                int namedFlagsValue = 0;
                for (int i = 0; i < namedFlags.length; i++) {
                    flag = namedFlags[i].trim();
                    // An unknown name yields null, and unboxing it throws, which the catch below
                    // turns into IllegalArgumentException.
                    int bitPos = this.flags.get(flag);
                    int bitVal = 1 << bitPos;
                    namedFlagsValue |= bitVal;
                }
                return namedFlagsValue;
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException("Flag '" + flag + "' not declared");
        }
    }

    @Override
    public void onTags(long entityId) {
        // The resolver is reused for every way, so all per-way state must be reset before its tags
        // arrive.
        name = null;
        ref = null;
        isRefLeadingName = false;
        clazz = 0;
        oneWay = 0;
        kmh = 0;
        isRoundabout = false;
        isBridge = false;
        isTunnel = false;
        accessDeniedBits = 0;
        accessAllowedBits = 0;
        lastMainTypeLevel = Integer.MAX_VALUE;
        lastMaxSpeedTagsIndex = 0;
    }

    @Override
    public void onTag(String key, String value) {
        if (null == key) {
            // Replacing null keeps the startsWith calls below from throwing.
            key = "";
        }

        if ("name".equals(key)) {
            name = value;
        } else if ("ref".equals(key)) {
            ref = value;
        } else if ("oneway".equals(key)) {
            // Boolean.valueOf also accepts "TRUE" or "True".
            if ("yes".equals(value) || "1".equals(value) || Boolean.valueOf(value)) {
                oneWay = 1;
            } else if ("-1".equals(value) || "reverse".equals(value)) {
                oneWay = -1;
            } else if (value.startsWith("yes") || value.startsWith("true")) {
                oneWay = -2;
            }
        } else if ("junction".equals(key) && "roundabout".equals(value)) {
            isRoundabout = true;
        } else if ("highway".equals(key) && "motorway".equals(value)) {
            isRefLeadingName = true;
        } else if (key.startsWith("bridge")) {
            isBridge = !"no".equals(value);
        } else if (key.startsWith("tunnel")) {
            isTunnel = !"no".equals(value);
        } else if (maxSpeedTags != null) {
            for (int i = lastMaxSpeedTagsIndex; i < maxSpeedTags.length; i++) {
                if (maxSpeedTags[i].equals(key)) {
                        try {
                        // E.g. "30 mph" becomes 30 and then 30*1.609344=48.28, which the compound
                        // assignment truncates to 48; "50 kmh" gives 50, and "50 km/h" fails to
                        // parse.
                        String v = value.trim().toLowerCase();
                        boolean isMph = false;
                        if (v.endsWith("mph")) {
                            v = v.substring(0, v.length() - 3).trim();
                            isMph = true;
                        } else if (v.endsWith("kmh")) {
                            v = v.substring(0, v.length() - 3).trim();
                        }
                        kmh = Integer.parseInt(v);
                        if (isMph) {
                            kmh *= 1.609344;
                        }
                        // Later tags search only from here on, so the highest-index list entry
                        // that parses wins, whatever order the tags arrive in.
                        lastMaxSpeedTagsIndex = i + 1;
                        break;
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        // Exact "key.value" entries come first; only when none of the three exists do "key"-only
        // entries apply as a fallback for any value.
        int[] mainParams = (int[]) tagDesk.get(MKX_TAG + key + '.' + value);
        Integer allowFlags = (Integer) tagDesk.get(MKX_ALLOW + key + '.' + value);
        Integer denyFlags = (Integer) tagDesk.get(MKX_DENY + key + '.' + value);

        if (mainParams == null && allowFlags == null && denyFlags == null) {
            mainParams = (int[]) tagDesk.get(MKX_TAG + key);
            allowFlags = (Integer) tagDesk.get(MKX_ALLOW + key);
            denyFlags = (Integer) tagDesk.get(MKX_DENY + key);
        }
        if (mainParams != null) {
            onMainTag(mainParams);
        }
        if (allowFlags != null) {
            accessAllowedBits |= allowFlags;
        }
        if (denyFlags != null) {
            accessDeniedBits |= denyFlags;
        }
        // Applied in addition to the direct lookups; patterns are tried in registration order, and
        // only the first one that matches is used.
        if (!patternList.isEmpty()) {
            String kv = key + KV_DELIM + value;
            for (PatternEntry pe : patternList) {
                if (pe.pattern.matcher(kv).matches()) {
                    for (String k : pe.keyList) {
                        Object obj = tagDesk.get(k);
                        if (obj != null) {
                            // The prefix tells which kind of object the desk holds for this key.
                            if (k.startsWith(MKX_ALLOW)) {
                                accessAllowedBits |= (int) obj;
                            } else if (k.startsWith(MKX_DENY)) {
                                accessDeniedBits |= (int) obj;
                            } else if (k.startsWith(MKX_TAG)) {
                                onMainTag((int[]) obj);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onObj(String key, Object value) {
    }

    @Override
    public void onTagsComplete() {
        // nothing
    }

    /**
     * Params apply by position. A type level not lower than the current one sets i to 2, and the
     * loop's i++ then skips clazz and speed, but index 3 still ORs in flags. E.g. after level 2, a
     * level-5 tag only adds its flags.
     */
    private void onMainTag(int[] params) {
        for (int i = 0; i < params.length; i++) {
            int intVal = (int) params[i];
            switch (i) {
                case 0: {
                    if (intVal >= lastMainTypeLevel) {
                        i = 2; // don't change TypeLevel
                    } else {
                        lastMainTypeLevel = intVal;
                    }
                    break;
                }
                case 1: {
                    // 0 is reserved for "no class", which isValid rejects, and 127 is the largest
                    // positive byte.
                    if (intVal >= 0x1 && intVal <= 0x7f) {
                        clazz = (byte) intVal;
                    } else {
                        throw new RuntimeException("Clazz must be a positive byte value between 1 and 127");
                    }
                    break;
                }
                case 2: {
                    // A speed already read from a maxSpeedTags tag is kept.
                    if (0 == lastMaxSpeedTagsIndex) {
                        kmh = intVal;
                    }
                    break;
                }
                case 3: {
                    accessAllowedBits |= intVal; // main tags only add allowed bits, they never deny access
                    break;
                }
            }
        }
    }

    @Override
    public String getName() {
        // Without a name the ref is returned, which may be null. For a motorway with ref "A1" and
        // name "X", the result is "A1 - X".
        if (null == name) {
            return ref;
        }
        if (ref != null && isRefLeadingName) {
            return ref + " - " + name;
        }
        return name;
    }

    @Override
    public String getMeta() {
        return null;
    }

    @Override
    public Var<?> getAny() {
        return null;
    }

    @Override
    public int getFlags() {
        // Deny wins over allow, e.g. allowed 0b011 and denied 0b010 give 0b001.
        int flags = (this.accessAllowedBits & ~this.accessDeniedBits);
        return flags;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public int getOneWayType() {
        // This writes the field, so later calls also return 2; an explicit oneway tag keeps
        // precedence.
        if (0 == this.oneWay && this.isRoundabout) {
            this.oneWay = 2;
        }
        return oneWay;
    }

    @Override
    public boolean isValid() {
        // trustValid bypasses every check, including a zero class.
        if (this.trustValid) {
            return true;
        }
        if (0 == this.clazz) {
            return false;
        }
        int flags = getFlags();
        for (int i = 0; i < nFinalMasks; i++) {
            int finalMask = finalMasks[i];
            // E.g. masks {3, 4} and flags 5: 3&5=1 fails, and 4&5=4 passes.
            if ((finalMask & flags) == finalMask) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSpeedInKmh() {
        return kmh;
    }

    @Override
    public int getValue() {
        return 0;
    }

    @Override
    public boolean isShuttleTrain() {
        // A zero mask means the feature is off, not that every way matches.
        return shuttleTrainMask != 0 && ((getFlags() & shuttleTrainMask) == shuttleTrainMask);
    }

    @Override
    public boolean isPolygon() {
        return polyMask != 0 && ((getFlags() & polyMask) == polyMask);
    }

    @Override
    public boolean isRoundabout() {
        return isRoundabout;
    }

    @Override
    public boolean isBridge() {
        return isBridge;
    }

    @Override
    public boolean isTunnel() {
        return isTunnel;
    }

    @Override
    public void close() {
        // nothing
    }
}
