package animations

/**
 * Names of the grandparents' clips that their walks, hands and heads are matched against.
 */
object AnimationNames {
    /** The head turns, in the order a turn goes through them. */
    val headTurns = arrayOf("tracks/head/turn_left", "tracks/head/forward", "tracks/head/turn_right", "tracks/head/turn_back")

    /** The head turns, as the scenes name them. */
    val headAnims = headTurns

    /** Going in at the door: the scene's way, and the two direct ways. */
    val homeIns = arrayOf("home_in/scene", "home_in/direct", "home_in/direct_2")

    /** Coming out of the door: the plain way, and with something carried. */
    val homeOuts = arrayOf("home_out/default", "home_out/carry")

    /** The poses held on the bench. */
    val poses = arrayOf("bench/pose_1", "bench/pose_2", "bench/pose_3")

    /** Grandma's way in at the door. */
    val homeInAnims = arrayOf("home_in/default")

    /** Grandma's ways out of the door: the plain one, and the one she turns round in ("flip"). */
    val homeOutAnims = arrayOf("home_out/default", "home_out/default2")

    /**
     * The ways in at the door: the scene's way, the two direct ways, the plain and the diagonal
     * walk-in, and the scene's way with the pig.
     */
    val animNames = homeIns + arrayOf("home_in/default", "home_in/45", "home_in/scene_pig")

    /** Coming out of the door in a mood: happy, sad, and the plain way. */
    val stateNames = arrayOf("home_out/happy", "home_out/sad", homeOuts[0])

    /** The slots of the body that a skin's tint colours. */
    val skinNames = arrayOf("body", "head", "hand_left", "hand_right", "leg_left", "leg_right")
}
