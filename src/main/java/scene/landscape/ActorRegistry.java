/*
 * Builds a fixed map from landscape script names to the ScriptCondition each script must meet
 * before it runs. The map is filled once in the static initializer and is shared through the
 * singleton's getter. Lookups go by exact script name, and Kotlin's mapOf keeps the entries in the
 * order they are written.
 */
package scene.landscape;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Map;

import yo.lib.mp.model.location.climate.SeasonMap;

/**
 * Conditions under which each landscape script may run, keyed by script name.
 */
public final class ActorRegistry {
    /**
     * Lets callers reach getActors through the single instance; the private constructor prevents
     * any other instance.
     */
    public static final ActorRegistry INSTANCE = new ActorRegistry();
    /**
     * Decoding the masks by the rule given in the initializer: 254 clears only bit 0, so only the
     * season list is supplied. 190 clears bits 0 and 6, the season list and the seventh argument
     * (true). 186 also clears bit 2, for the snowman's range. 42 clears bits 0, 2, 4, 6 and 7. 246
     * clears bits 0 and 3, for the swimming range at argument 3.
     */
    private static final Map<String, ScriptCondition> actors;

    static {
        // Removing "winter" from this list gives the other seasons, which digging, fishing, shaman
        // and swimming use. The IntRange bounds are inclusive, so the snowman's range includes
        // -10.
        ArrayList<String> seasons = SeasonMap.SEASONS;

        // Each entry maps a script name to its run condition; the last integer of a condition
        // has bit i set where argument i keeps its default (255 sets all eight).
        actors = MapsKt.mapOf(
                TuplesKt.to("grandpa_apple_tree", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_artist", new ScriptCondition(CollectionsKt.listOf("summer", "naked", "spring"), null, null, null, null, false, false, false, 254, null)),
                TuplesKt.to("grandpa_bench", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_bench_chicken_feed", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_coffee", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_digging", new ScriptCondition(CollectionsKt.minus(seasons, "winter"), null, null, null, null, false, false, false, 254, null)),
                TuplesKt.to("grandpa_dog_play", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_fishing", new ScriptCondition(CollectionsKt.minus(seasons, "winter"), null, null, null, null, false, false, false, 254, null)),
                TuplesKt.to("grandpa_grab_chicken", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_ice_skating", new ScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)),
                TuplesKt.to("grandpa_mow", new ScriptCondition(CollectionsKt.listOf("summer", "autumn"), null, null, null, null, false, false, false, 254, null)),
                TuplesKt.to("grandpa_mushrooms", new ScriptCondition(CollectionsKt.listOf("summer", "autumn"), null, null, null, null, false, false, false, 254, null)),
                TuplesKt.to("grandpa_pig_sledding", new ScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)),
                TuplesKt.to("grandpa_pig_pursuit", new ScriptCondition(null, null, null, null, null, false, true, false, 191, null)),
                TuplesKt.to("grandpa_roaming", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_shaman", new ScriptCondition(CollectionsKt.minus(seasons, "winter"), CollectionsKt.listOf("clear"), null, null, null, false, false, false, 188, null)),
                TuplesKt.to("grandpa_single_action", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_ski", new ScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)),
                TuplesKt.to("grandpa_snowman", new ScriptCondition(CollectionsKt.listOf("winter"), null, new IntRange(-10, Integer.MAX_VALUE), null, null, false, true, false, 186, null)),
                TuplesKt.to("grandpa_sunbathe", new ScriptCondition(CollectionsKt.listOf("spring", "summer", "autumn"), null, new IntRange(16, Integer.MAX_VALUE), null, new IntRange(10, 18), false, false, false, 42, null)),
                TuplesKt.to("grandpa_swimming", new ScriptCondition(CollectionsKt.minus(seasons, "winter"), null, null, new IntRange(22, Integer.MAX_VALUE), null, false, false, false, 246, null)),
                TuplesKt.to("grandpa_walk_around_house", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_wander", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_well", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_winter_fishing", new ScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)),
                TuplesKt.to("grandpa_woodcutter", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandpa_workout", new ScriptCondition(null, null, null, null, null, false, false, false, 191, null)),
                TuplesKt.to("grandma_bench", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandma_coffee", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandma_milk_cow", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("grandma_wander", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("cat", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("chicken", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("cow", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("dog", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("horse", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                TuplesKt.to("tractor", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null))
        );
    }

    private ActorRegistry() {
    }

    /**
     * Returns the shared map itself and not a copy, so every caller sees the same entries.
     */
    public final Map<String, ScriptCondition> getActors() {
        return actors;
    }
}
