/*
 * Holds resistance profiles for levels 0 to 10 loaded from a stream, with a neutral profile at
 * level 5 and a defaults profile. blendStats looks the table up in the pool and returns either a
 * level's profile or one blended with the defaults.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;

public final class UpgradeTable extends PoolNode {
    public final ResistanceProfile[] levels = new ResistanceProfile[11];
    public ResistanceProfile defaults;
    public static ResistanceProfile blended;
    public UpgradeTable() {
    }

    public static ResistanceProfile blendStats(int level, boolean blended){
        // level must lie in 0..10; without blending the stored profile itself is returned.
        UpgradeTable instance = (UpgradeTable)PoolNode.pool[1062];
        ResistanceProfile levelStats = instance.levels[level];      //升级等级
        if (!blended) {
            return levelStats;
        }

        //混合各等级属性
        if (UpgradeTable.blended == null) {
            UpgradeTable.blended = new ResistanceProfile();
        }
        ResistanceProfile menuStats = UpgradeTable.blended;
        ResistanceProfile defaults = instance.defaults;

        menuStats.effectId = ResistanceProfile.percentOf(levelStats.effectId, defaults.effectId);
        for (int i = 0; i < menuStats.percentages.length; ++i) {
            menuStats.percentages[i] = ResistanceProfile.percentOf(levelStats.percentages[i], defaults.percentages[i]);
        }

        menuStats.size = ResistanceProfile.percentOf(levelStats.size, defaults.size);
        menuStats.speed = ResistanceProfile.percentOf(levelStats.speed, defaults.speed);
        menuStats.duration = ResistanceProfile.percentOf(levelStats.duration, defaults.duration);
        menuStats.chance = ResistanceProfile.percentOf(levelStats.chance, defaults.chance);

        //其他不变
        menuStats.maxHealth = levelStats.maxHealth;
        menuStats.reward = levelStats.reward;
        menuStats.stackCount = levelStats.stackCount;
        menuStats.armor = levelStats.armor;
        menuStats.extraArmor = levelStats.extraArmor;
        menuStats.options = levelStats.options;
        menuStats.kind = levelStats.kind;

        return UpgradeTable.blended;
    }

    @Override
    public final void readFrom(ByteReader sb) {
        // Neutral profile for level 5 with 100 in every percent field; a streamed profile of kind
        // 5 replaces it.
        ResistanceProfile v0 = new ResistanceProfile();
        v0.effectId = 100;

        for(int i = 0; i < v0.percentages.length; ++i) {
            v0.percentages[i] = 100;
        }

        v0.size = 100;
        v0.speed = 100;
        v0.duration = 100;
        v0.kind = 5;
        this.levels[5] = v0;
        int count = sb.readShort();

        int lowestLevel = 5;
        for(int i = 0; i < count; ++i) {
            ResistanceProfile profile = new ResistanceProfile();
            profile.readFrom(sb);       //读入数据 以升级等级为标记数据
            int minLevel = Math.min(lowestLevel, profile.kind);       //升级等级
            // profile.kind must be 0..10; a later profile of the same kind overwrites an earlier
            // one.
            this.levels[profile.kind] = profile;        //数组索引为升级等级
            lowestLevel = minLevel;
        }

        this.defaults = new ResistanceProfile();
        this.defaults.readFrom(sb);

        // Empty levels reuse the nearest lower entry
        v0 = this.levels[lowestLevel];
        // With profiles of kinds 3 and 7, lowestLevel is 3, so levels 0 to 4 get kind 3, level 6
        // gets the neutral level 5 and levels 8 to 10 get kind 7.
        for(int i = 0; i < this.levels.length; ++i) {
            ResistanceProfile current = this.levels[i];
            if (current == null) {
                this.levels[i] = v0;
            } else {
                v0 = current;
            }
        }
    }
}
