/*
 * Decodes the zone tables from a ByteReader in one fixed stream order and publishes itself as
 * instance. readFrom reads packed type ids, then TileLayer groups, then several NumUtil zone
 * lists, and registers each record both in zonesById by id and in its zonesByType slot. One list
 * carries two flag bits per zone and is split into the solid and passable lists; maxZones ends as
 * the largest list length.
 */
package app.game;

import mojo.ByteReader;
import mojo.PoolNode;

public final class ResourceTables extends PoolNode {
   public static ResourceTables instance;
   public int[] typeIds;
   public TileLayer[] groups;
   public NumUtil[] zones;
   public NumUtil[] solidZones;
   public NumUtil[] passableZones;
   public NumUtil[] slopeZones;
   public NumUtil[] edgeZones;
   public NumUtil[] fillZones;
   public NumUtil[] traceZones;
   public int maxZones;
   public final NumUtil[] zonesById;
   public final NumUtil[][] zonesByType;

   public ResourceTables() {
      // Every id read from the stream must be between 0 and 127 to fit zonesById; a later record
      // with the same id replaces the earlier one.
      this.zonesById = new NumUtil[128];
      // readFrom fills all eight slots: 0 solid, 1 passable, 2 slope, 3 edge, 4 zones, 5 fill, 6
      // groups, 7 trace.
      this.zonesByType = new NumUtil[8][];
   }

   @Override
   public final void readFrom(ByteReader reader) {
      instance = this;
      int typeCount = reader.readShort();
      this.typeIds = new int[typeCount];

      for(int i = 0; i < typeCount; ++i) {
         int lo = reader.readByte() & 0xFF;
         int hi = reader.readShort();
         // Each id is built from an unsigned low byte and a short shifted up 8 bits; example: byte
         // 0x34 and short 0x12 give 0x1234.
         this.typeIds[i] = lo | hi << 8;
      }

      int groupCount = reader.readShort();
      TileLayer[] groupList = new TileLayer[groupCount];
      NumUtil[] byId = this.zonesById;

      for(int i = 0; i < groupCount; ++i) {
         TileLayer group = new TileLayer();
         // Groups get typeMask 64, which is bit 6 and matches their slot in zonesByType.
         group.typeMask = 64;
         group.readFrom(reader);
         groupList[i] = group;
         byId[group.id] = group;
      }

      NumUtil[][] byType = this.zonesByType;
      byType[6] = groupList;
      this.groups = groupList;
      this.zones = this.readZoneList(reader, 4);
      int zoneCount = reader.readShort();
      NumUtil[] allZones = new NumUtil[zoneCount];
      int solidCount = 0;
      int passableCount = 0;

      for(int i = 0; i < zoneCount; ++i) {
         NumUtil zone = new NumUtil();
         zone.readFrom(reader);
         // Bit 0 is the solid flag and bit 1 the passable flag; example: bits 2 give mask 2
         // (passable only), while bits 0 give mask 3 (in both lists).
         int bits = reader.readBits(2);
         int solid = bits & 1;
         int passable = bits >> 1 & 1;
         // neither flag set means the zone belongs to both lists
         int mask = 3;
         if ((solid | passable) != 0) {
            mask = solid << 0 | passable << 1;
         }

         zone.typeMask = mask;
         solidCount += mask >> 0 & 1;
         passableCount += mask >> 1 & 1;
         allZones[i] = zone;
         byId[zone.id] = zone;
      }

      // The first pass counted members so both arrays have exact sizes; this pass fills them in
      // stream order.
      NumUtil[] solidList = new NumUtil[solidCount];
      NumUtil[] passableList = new NumUtil[passableCount];
      int solidIndex = 0;
      int passableIndex = 0;

      for(int i = 0; i < zoneCount; ++i) {
         NumUtil zone = allZones[i];
         int mask = zone.typeMask;
         if ((mask & 1) != 0) {
            solidList[solidIndex] = zone;
            ++solidIndex;
         }

         if ((mask & 2) != 0) {
            passableList[passableIndex] = zone;
            ++passableIndex;
         }
      }

      this.solidZones = solidList;
      this.passableZones = passableList;
      byType[0] = solidList;
      byType[1] = passableList;
      this.slopeZones = this.readZoneList(reader, 2);
      this.edgeZones = this.readZoneList(reader, 3);
      this.fillZones = this.readZoneList(reader, 5);
      this.traceZones = this.readZoneList(reader, 7);
      // maxZones only grows, so a larger value from an earlier read is kept.
      this.maxZones = Math.max(this.maxZones, this.zones.length);
      this.maxZones = Math.max(this.maxZones, this.solidZones.length);
      this.maxZones = Math.max(this.maxZones, this.passableZones.length);
      this.maxZones = Math.max(this.maxZones, this.slopeZones.length);
      this.maxZones = Math.max(this.maxZones, this.edgeZones.length);
      this.maxZones = Math.max(this.maxZones, this.fillZones.length);
      this.maxZones = Math.max(this.maxZones, this.traceZones.length);
   }

   /**
    * Reads a count, then that many zones, tags each with bit `type` in typeMask before reading it,
    * registers each by id and stores the array in zonesByType[type].
    */
   public final NumUtil[] readZoneList(ByteReader reader, int type) {
      int count = reader.readShort();
      NumUtil[] items = new NumUtil[count];

      for(int i = 0; i < count; ++i) {
         NumUtil zone = new NumUtil();
         zone.typeMask = 1 << type;
         zone.readFrom(reader);
         items[i] = zone;
         this.zonesById[zone.id] = zone;
      }

      this.zonesByType[type] = items;
      return items;
   }

}
