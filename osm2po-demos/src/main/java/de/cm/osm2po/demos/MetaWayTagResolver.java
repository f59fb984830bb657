/*
 * Extends the default way tag resolver to collect each entity's tags as one comma-separated
 * key=value string, restarted for every entity.
 */
package de.cm.osm2po.demos;

import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;

public class MetaWayTagResolver extends DefaultWayTagResolver {
	
	private String meta;
	
	@Override
	public void onTags(long entityId) {
		super.onTags(entityId);
		meta = "";
	}

	@Override
	public void onTag(String key, String val) {
		super.onTag(key, val);
		// The separator goes only between pairs, so tags a=1 then b=2 give "a=1, b=2".
		if (meta.length() != 0) {
			meta += ", ";
		}
		meta += key + "=" + val;
	}
	
	public String getMeta() {
		return meta;
	}

}
