package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;

/**
 * Builds one geo extension: each object from getSource() is indexed under the zones it touches,
 * and its names go into a dictionary. The result is appended to the graph file, or left as a
 * standalone file when isolate is set.
 */
public abstract class GeoExtensionBuilderBase<T extends OsmObject<?>> implements PostProcessor {

	public static final int COMPAT_VERSION = 1;
	public static final byte EXTENSION_CLAZZ = -127;
	public static final byte EXTENSION_ID_DEFAULT = 0;

	protected Log log;
	protected byte extensionId;

	protected abstract Iterable<T> getSource();

	/**
	 * Return a list of Zone ids that this OSM object is associated with.
	 * We call that list <code>touched</code> Zones.
	 * 
	 * @param osmObject
	 * @param zoneSize
	 * @return A list of Zone ids that this OSM object is associated with,
	 *         or null if the object is to be skipped.
	 */
	protected abstract int[] zoneIdsOf(T osmObject, byte zoneSize);

	/**
	 * Return the class of the extension.
	 * Its type id is written to the graph file along with the extension.
	 * 
	 * @return The class of the extension.
	 */
	protected abstract Class<? extends Var<?>> forExtensionClass();

	/**
	 * A utility method to split a name at '|' into lower-cased parts.
	 * 
	 * @param name
	 * @return A list of associated names.
	 */
	protected VarString[] associateNames(VarString name) {
		if (null == name) {
			name = VarString.EMPTY;
		}
		VarString[] vsArr = name.split('|');
		for (int i = 0; i < vsArr.length; i++) {
			vsArr[i] = vsArr[i].toLowerCase();
		}
		return vsArr;
	}

	@Override
	public void run(Config config, int index) throws Exception {

		log = config.getLog();

		File workDir = config.getWorkDir();
		File graphFile = null;

		String keyPrefix = Config.POSTP(index) + ".";

		extensionId = Byte.valueOf(config.getProperty(keyPrefix + "extensionId", EXTENSION_ID_DEFAULT + ""));
		byte zoneSize = Byte.parseByte(config.getProperty(keyPrefix + "zoneSize", "1"));
		// If noDic is absent, Boolean.valueOf(null) is false, so the dictionary is built by
		// default.
		boolean buildDic = !Boolean.valueOf(config.getProperty(keyPrefix + "noDic"));
		boolean isolate = Boolean.valueOf(config.getProperty(keyPrefix + "isolate"));
		boolean keep = Boolean.valueOf(config.getProperty(keyPrefix + "keep"));
		File extFile = new File(workDir, config.getPrefix() + "_2po_geo_" + extensionId + ".ext");

		String keepTo = config.getProperty(keyPrefix + "keep.to");
		if (keepTo != null) {
			keep = true;
			extFile = new File(keepTo);
			// A bare file name in keep.to is placed in the work directory.
			if (null == extFile.getParentFile()) {
				extFile = new File(workDir, extFile.getName());
			}
		}

		String keepFrom = config.getProperty(keyPrefix + "keep.from");

		if (isolate) {
			log.info("Building isolated " + forExtensionClass().getSimpleName());
		} else {
			graphFile = config.findGraphFile();
			if (null == graphFile) {
				return;
			}
			// An existing extension with this id and class is never overwritten. The run stops
			// without writing anything.
			if (new GraphHeader(graphFile).isExtensionExist(extensionId, EXTENSION_CLAZZ)) {
				log.error("Extension #" + extensionId + "(" + EXTENSION_CLAZZ + ") already exists");
				return;
			}
		}

		// keep.from skips building entirely and appends the given prebuilt file instead.
		if (keepFrom != null) {
			File file = new File(keepFrom);
			// An isolated run has no graph file to append to.
			if (!isolate) {
				addToGraphFile(file, graphFile);
			}
			return;
		}

		// touched Zones by objIds
		IntIntBag objZoneBag = new IntIntBag();

		// objIds mapped to OSM objects
		IndexRaw<T> objIndex = new IndexRaw<>();
		objIndex.create(workDir, log);

		// objIds mapped to Names
		Dictionary<VarString> objDic = new Dictionary<>();
		objDic.create(workDir, log);

		int nObjects = 0;
		for (T osmObject : getSource()) { // loop over all OSM elements

			int[] zoneIds = zoneIdsOf(osmObject, zoneSize); // get all touched Zones
			if (zoneIds != null) {

				// add object to index
				int objIdx = objIndex.push(osmObject);

				// add names of the object to dictionary
				for (VarString dicName : associateNames(osmObject.getName())) {
					// Empty name parts, such as those from "a||b", never enter the dictionary.
					if (buildDic && (dicName != null && !VarString.EMPTY.equals(dicName))) {
						objDic.add(objIdx, dicName);
					}
				}

				// Duplicate zone ids are dropped so an object is added only once per zone.
				zoneIds = ArrayUtils.intArrayDistinct(zoneIds);
				for (int zoneId : zoneIds) {
					objZoneBag.add(zoneId, objIdx);
				}
			}
			// Skipped objects are counted too, so the log reports written elements out of all
			// elements.
			nObjects++;
			if (nObjects % 2500 == 0) {
				log.progress(Utils.DF(nObjects) + " " + osmObject.getClass().getSimpleName() + "s processed.");
			}
		}

		log.progress("Sorting touched ZoneIds");
		// The bag is sorted before it is written.
		objZoneBag.sort();

		log.info(Utils.DF(objIndex.getIndexSize()) + " of " + Utils.DF(nObjects)
				+ " Elements written, " + Utils.DF(objZoneBag.getSize()) + " ZoneIds touched.");

		if (extFile.getParentFile() != null) {
			extFile.getParentFile().mkdirs(); // just to make sure path exists
		}

		OutStream osExt = new OutStreamDisk(extFile);

		// write dummies to header
		osExt.writeInt(0);
		osExt.writeByte((byte) 0);

		osExt.writeLong(0);
		osExt.writeLong(0);
		osExt.writeLong(0);

		log.progress("Writing ZoneBag");
		objZoneBag.writeToStream(osExt);
		log.debug(Utils.DF(objZoneBag.getSize()) + " Zones written.");

		log.progress("Building Index");
		// Each position is taken before its section is built, so the header stores where that
		// section starts.
		long objIndexPos = osExt.getWriteIndex();
		objIndex.build(osExt);

		log.progress("Building Dictionary");
		long objDicPos = osExt.getWriteIndex();
		objDic.build(osExt);

		long eofPos = osExt.getWriteIndex();

		// The stream is closed before reopening for random access, so everything is on disk before
		// the header is overwritten.
		osExt.close();

		// backpatch the jump indexes from start
		RandomAccessDisk raExt = new RandomAccessDisk(extFile, false);
		raExt.setWriteIndex(0);
		raExt.writeInt(COMPAT_VERSION);
		raExt.writeByte(zoneSize);
		raExt.writeLong(objIndexPos);
		raExt.writeLong(objDicPos);
		raExt.writeLong(eofPos);
		raExt.close();

		if (isolate) {
			log.info(extFile.getAbsolutePath() + " created");
		} else {
			addToGraphFile(extFile, graphFile);
		}

		// The file is deleted only after it was appended and keep is not set.
		if (!isolate && !keep) {
			extFile.delete();
		}
	}

	/**
	 * Add <code>extensionFile</code> to <code>graphFile</code>
	 * 
	 * @param extensionFile The extension file to be added to the <code>graphFile</code>
	 * @param graphFile The target graph file
	 * @throws Exception
	 */
	private void addToGraphFile(final File extensionFile, final File graphFile) throws Exception {
		long size = extensionFile.length();
		Class<? extends Var<?>> clazz = forExtensionClass();
		byte varType = VarTypeDesk.typeIdOf(clazz);
		log.info("Writing " + clazz.getSimpleName() + " #" + extensionId + "(" + EXTENSION_CLAZZ + ")"
				+ " from " + extensionFile.getName() + " to " + graphFile.getName() + " [" + Utils.DF(size / (1024.0 * 1024.0)) + "M]");
		InStream is = new InStreamDisk(extensionFile);
		try {
			GraphBuilder.addExtension(graphFile, varType, extensionId, EXTENSION_CLAZZ, size, is);
		} finally {
			is.close();
		}
	}

}
