/*
 * Class codes for relations, one byte each: the high nibble selects the group and the low nibble
 * the subtype. Because they are cast to byte, values from 0x80 up are negative.
 */
package de.cm.osm2po.converter.tiler;

public interface RelationTagResolver extends TagResolver {

    // class masks
    static final byte CLAZZ_MASK = (byte)0xf0;

    // class int values
    static final byte CLAZZ_RESTRICTION = (byte)0x80;
    /**
     * Group test example: (byte)0x91 & CLAZZ_MASK promotes both to int with sign extension, giving
     * 0xffffff90, which equals CLAZZ_ROUTE promoted to int.
     */
    static final byte CLAZZ_ROUTE = (byte)0x90;
    static final byte CLAZZ_BOUNDARY = (byte)0xc0;
    static final byte CLAZZ_POLYGON = (byte)0xd0;

    // CLAZZ-RESTRICTION

    static final byte CLAZZ_RESTRICTION_NO_LEFT_TURN        = (byte)0x81 ;
    /**
     * Restriction subtypes share the high nibble 8; 0x88 and 0x8a have no constant.
     */
    static final byte CLAZZ_RESTRICTION_ONLY_LEFT_TURN      = (byte)0x82 ;
    static final byte CLAZZ_RESTRICTION_NO_RIGHT_TURN       = (byte)0x83 ;
    static final byte CLAZZ_RESTRICTION_ONLY_RIGHT_TURN     = (byte)0x84 ;
    static final byte CLAZZ_RESTRICTION_NO_STRAIGHT_ON      = (byte)0x85 ;
    static final byte CLAZZ_RESTRICTION_ONLY_STRAIGHT_ON    = (byte)0x86 ;
    static final byte CLAZZ_RESTRICTION_NO_U_TURN           = (byte)0x87 ;
    static final byte CLAZZ_RESTRICTION_NO_ENTRY            = (byte)0x89 ;
    static final byte CLAZZ_RESTRICTION_NO_EXIT             = (byte)0x8b ;

    // CLAZZ-ROUTE

    static final byte CLAZZ_ROUTE_ROAD     = (byte)0x91;
    /**
     * Route subtypes run from 0x91 to 0x9c under the high nibble 9.
     */
    static final byte CLAZZ_ROUTE_HIKING   = (byte)0x92;
    static final byte CLAZZ_ROUTE_BICYCLE  = (byte)0x93;
    static final byte CLAZZ_ROUTE_MTB      = (byte)0x94;
    static final byte CLAZZ_ROUTE_SKI      = (byte)0x95;
    static final byte CLAZZ_ROUTE_HORSE    = (byte)0x96;
    static final byte CLAZZ_ROUTE_BUS      = (byte)0x97;    
    static final byte CLAZZ_ROUTE_TRAIN    = (byte)0x98;
    static final byte CLAZZ_ROUTE_RAILWAY  = (byte)0x99;
    static final byte CLAZZ_ROUTE_SUBWAY   = (byte)0x9a;
    static final byte CLAZZ_ROUTE_TRAM     = (byte)0x9b;
    static final byte CLAZZ_ROUTE_FERRY    = (byte)0x9c;

    /**
     * Boundary subtypes run from 0xc1 to 0xcc under the high nibble c.
     */
    static final byte CLAZZ_BOUNDARY_LANDAREA_COUNTRY        = (byte)0xc1;
    static final byte CLAZZ_BOUNDARY_LANDAREA_STATE          = (byte)0xc2;
    static final byte CLAZZ_BOUNDARY_ADMIN_COUNTRY_LANDAREA  = (byte)0xc3;
    static final byte CLAZZ_BOUNDARY_ADMIN_COUNTRY           = (byte)0xc4;
    static final byte CLAZZ_BOUNDARY_ADMIN_STATE_LANDAREA    = (byte)0xc5;
    static final byte CLAZZ_BOUNDARY_ADMIN_STATE             = (byte)0xc6;
    static final byte CLAZZ_BOUNDARY_ADMIN_DISTRICT          = (byte)0xc7;
    static final byte CLAZZ_BOUNDARY_ADMIN_METROPOLE         = (byte)0xc8;
    static final byte CLAZZ_BOUNDARY_POSTAL                  = (byte)0xc9;
    static final byte CLAZZ_BOUNDARY_ADMIN_TOWN              = (byte)0xca;
    static final byte CLAZZ_BOUNDARY_ADMIN_TOWN_POSTAL       = (byte)0xcb;
    static final byte CLAZZ_BOUNDARY_ADMIN_SUBURB            = (byte)0xcc;
}
