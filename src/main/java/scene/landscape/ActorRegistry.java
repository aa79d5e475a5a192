package scene.landscape;

import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Map;

import m3.v_2;

import n3.i0_2;
import n3.o_2;

import yo.lib.mp.model.location.climate.SeasonMap;

/**
 * Conditions under which each landscape script may run, keyed by script name.
 */
public final class ActorRegistry {
    public static final ActorRegistry INSTANCE = new ActorRegistry();
    private static final Map<String, ScriptCondition> actors;

    static {
        ArrayList<String> seasons = SeasonMap.SEASONS;

        // Each entry maps a script name to its run condition; the last integer of a condition
        // differs between entries with the same set of arguments.
        actors = i0_2.j(
                v_2.a("grandpa_apple_tree", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_artist", new ScriptCondition(o_2.n("summer", "naked", "spring"), null, null, null, null, false, false, false, 254, null)),
                v_2.a("grandpa_bench", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_bench_chicken_feed", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_coffee", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_digging", new ScriptCondition(o_2.Y(seasons, "winter"), null, null, null, null, false, false, false, 254, null)),
                v_2.a("grandpa_dog_play", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_fishing", new ScriptCondition(o_2.Y(seasons, "winter"), null, null, null, null, false, false, false, 254, null)),
                v_2.a("grandpa_grab_chicken", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_ice_skating", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)),
                v_2.a("grandpa_mow", new ScriptCondition(o_2.n("summer", "autumn"), null, null, null, null, false, false, false, 254, null)),
                v_2.a("grandpa_mushrooms", new ScriptCondition(o_2.n("summer", "autumn"), null, null, null, null, false, false, false, 254, null)),
                v_2.a("grandpa_pig_sledding", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)),
                v_2.a("grandpa_pig_pursuit", new ScriptCondition(null, null, null, null, null, false, true, false, 191, null)),
                v_2.a("grandpa_roaming", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_shaman", new ScriptCondition(o_2.Y(seasons, "winter"), o_2.d("clear"), null, null, null, false, false, false, 188, null)),
                v_2.a("grandpa_single_action", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_ski", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)),
                v_2.a("grandpa_snowman", new ScriptCondition(o_2.d("winter"), null, new IntRange(-10, Integer.MAX_VALUE), null, null, false, true, false, 186, null)),
                v_2.a("grandpa_sunbathe", new ScriptCondition(o_2.n("spring", "summer", "autumn"), null, new IntRange(16, Integer.MAX_VALUE), null, new IntRange(10, 18), false, false, false, 42, null)),
                v_2.a("grandpa_swimming", new ScriptCondition(o_2.Y(seasons, "winter"), null, null, new IntRange(22, Integer.MAX_VALUE), null, false, false, false, 246, null)),
                v_2.a("grandpa_walk_around_house", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_wander", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_well", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_winter_fishing", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)),
                v_2.a("grandpa_woodcutter", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandpa_workout", new ScriptCondition(null, null, null, null, null, false, false, false, 191, null)),
                v_2.a("grandma_bench", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandma_coffee", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandma_milk_cow", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("grandma_wander", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("cat", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("chicken", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("cow", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("dog", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("horse", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)),
                v_2.a("tractor", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null))
        );
    }

    private ActorRegistry() {
    }

    public final Map<String, ScriptCondition> getActors() {
        return actors;
    }
}
