/*
 * Keeps a two-way registry between one-byte type ids and Var classes, so a value can be tagged
 * with its type id and later recreated from it. The built-in types are registered by the static
 * block when the class is first used. Further pairs can be added at run time, by class object or
 * by class name. Both maps are static and shared across the process. A pair is accepted only if
 * neither its id nor its class is taken yet, or if the exact same pair is registered again.
 */
package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @see Var
 * @see VarString
 * @see VarIntArray
 *
 */
public class VarTypeDesk {

    private static Map<Byte, Class<?>> registryForId = new HashMap<Byte, Class<?>>(100);

    private static Map<Class<?>, Byte> registryForClass = new HashMap<Class<?>, Byte>(100);

    public static final byte TYPE_NULL = 0;

    static {
        // Both maps are declared above this block, so their initializers have run by now; if the
        // block came first, registerPrimitiveTypes would find them null.
        registerPrimitiveTypes();
    }

    private VarTypeDesk() {
    }

    @SuppressWarnings("unchecked")
    public static void registerType(byte typeId, String className, ClassLoader classLoader) {
        Class<?> varClass;
        try {
            // Loads and initializes the class through the given loader. A conflict thrown by the
            // other overload is caught by the catch-all below and rethrown with only its message
            // kept.
            varClass = Class.forName(className, true, classLoader);
            registerType(typeId, (Class<? extends Var<?>>) varClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Class not found: " + className);
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage());
        }
    }

    /**
     * Stores the pair only when both the id and the class are free. Registering the identical pair
     * again does nothing. If either side is already bound to something else, for example a new
     * class under -128, which VarString holds, it throws.
     */
    public static void registerType(byte typeId, Class<? extends Var<?>> clazz) {
        Class<?> c = registryForId.get(typeId);
        Byte t = registryForClass.get(clazz);
        if (null == t && null == c) {
            registryForId.put(typeId, clazz);
            registryForClass.put(clazz, typeId);
        } else if (!Byte.valueOf(typeId).equals(t) || !clazz.equals(c)) {
            throw new RuntimeException("VarType Id " + typeId + " or " +
                    clazz.getName() + " already reserved");
        }
    }

    /**
     * Ids count up from Byte.MIN_VALUE, and each trailing number is the id's offset from -128, so
     * -117 is offset 11. Offsets 10, 12 and 13 are left unassigned.
     */
    private static void registerPrimitiveTypes() {
        /**
         * Never change any of the numbers below!
         */

        registerType((byte) -128, VarString.class);     // 0
        registerType((byte) -127, VarNum.class);        // 1
        registerType((byte) -126, VarByteArray.class);  // 2
        registerType((byte) -125, VarShortArray.class); // 3
        registerType((byte) -124, VarIntArray.class);   // 4
        registerType((byte) -123, VarLongArray.class);  // 5

        registerType((byte) -122, VarByte.class);       // 6
        registerType((byte) -121, VarInt.class);        // 7
        registerType((byte) -120, VarLong.class);       // 8
        registerType((byte) -119, IntArray.class);      // 9
        // not used                                       // 10
        registerType((byte) -117, IntIntBag.class);     // 11
        // not used                                       // 12
        // not used                                       // 13

        registerType((byte) -114, IntSet.class);        // 14
        registerType((byte) -113, IntIntHashMap.class);      // 15
        registerType((byte) -112, IntFloatHashMap.class);

        registerType((byte) -111, RandomAccessArray.class);
        registerType((byte) -110, BooleanArray.class);
        registerType((byte) -109, BooleanArray2D.class);
        registerType((byte) -108, DoubleBooleanArray2D.class);
        registerType((byte) -107, VarByteArray2D.class);

    }

    /**
     * An unknown id gives a null class, and a class without an accessible no-argument constructor
     * cannot be instantiated; both end in the same RuntimeException.
     */
    public static Var<?> newInstanceOf(byte typeId) {
        try {
            Class<?> clazz = registryForId.get(typeId);
            return (Var<?>) clazz.newInstance();
        } catch (Throwable t) {
            throw new RuntimeException("No Var-Type registered for Type ID " + typeId +
                    " or Default Constructor missing.");
        }
    }

    public static byte typeIdOf(Var<?> var) {
        @SuppressWarnings("unchecked")
        Class<? extends Var<?>> clazz = (Class<? extends Var<?>>) var.getClass();
        return typeIdOf(clazz);
    }

    /**
     * The lookup returns a Byte that is unboxed on return, so an unregistered class raises a
     * NullPointerException, which is turned into the RuntimeException below.
     */
    public static byte typeIdOf(Class<? extends Var<?>> clazz) {
        try {
            return registryForClass.get(clazz);
        } catch (Throwable t) {
            throw new RuntimeException("No VarType registered for Class " + clazz.getName());
        }
    }

    /**
     * The order follows the HashMap's key iteration and is not sorted.
     */
    public static byte[] getRegisteredTypes() {
        Set<Byte> keys = registryForId.keySet();
        byte[] types = new byte[keys.size()];
        int n = 0;
        for (Byte type : keys) {
            types[n++] = type;
        }
        return types;
    }
}
