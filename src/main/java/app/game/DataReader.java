/*
 * Decodes one pooled record from a ByteReader, with the decoding chosen by the final mode set in
 * the constructor. Mode 0 stores a short array in parsedData; every other mode reads two
 * length-prefixed tables into parsedData and extraData and registers itself as
 * GamesSignInManager.achievementsHolder.
 */
package app.game;

import app.games.signin.AchievementEntry;
import app.games.signin.EventEntry;
import app.games.signin.GamesSignInManager;
import app.render.AnimationPlayer;
import mojo.ByteReader;
import mojo.PoolNode;

public final class DataReader extends PoolNode {
   public Object parsedData;
   public final int mode;
   public Object extraData;

   /**
    * Any mode other than 1 starts with an AnimationPlayer in extraData; for any nonzero mode,
    * readFrom later replaces it with the event table.
    */
   public DataReader(int type) {
      this.mode = type;
      if (type != 1) {
         this.extraData = new AnimationPlayer();
      }
   }

   // mode 0 holds a single short array; any other mode holds achievement and event tables
   @Override
   public final void readFrom(ByteReader reader) {
      switch(this.mode) {
      case 0:
         this.parsedData = reader.readShortArray();
         return;
      default:
         // The holder is registered before the tables are read, so it is already set even if
         // reading stops partway.
         GamesSignInManager.achievementsHolder = this;
         int achievementCount = reader.readShort();
         this.parsedData = new AchievementEntry[achievementCount];

         for(int i = 0; i < achievementCount; ++i) {
            AchievementEntry entry = new AchievementEntry();
            entry.kind = (byte)reader.readByte();
            entry.achievementId = reader.readAsciiString();
            // The second string of each achievement record is read only to advance the stream and
            // is discarded, as is the one in each event record.
            reader.readAsciiString();
            entry.unlockedTime = reader.readInt();
            ((AchievementEntry[])this.parsedData)[i] = entry;
         }

         int eventCount = reader.readShort();
         this.extraData = new EventEntry[eventCount];

         for(int i = 0; i < eventCount; ++i) {
            EventEntry eventEntry = new EventEntry();
            eventEntry.kind = (byte)reader.readByte();
            eventEntry.eventId = reader.readAsciiString();
            reader.readAsciiString();
            ((EventEntry[])this.extraData)[i] = eventEntry;
         }
      }
   }
}
