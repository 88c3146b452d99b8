/**
 * Each course's par for its nine holes, the stars that open each course, and each hole's course
 * resource; the resources are consecutive, so entry i holds 65553 + i.
 */
public final class GameData {

	public static final int[][] pars = { { 3, 3, 3, 3, 3, 4, 3, 5, 5 },
			{ 3, 3, 3, 4, 3, 4, 5, 4, 4 }, { 3, 3, 4, 4, 3, 2, 3, 4, 5 },
			{ 2, 4, 3, 4, 4, 3, 3, 3, 4 }, { 2, 3, 2, 4, 3, 4, 3, 3, 4 } };
	public static final int[] starGoals = { 4, 5, 10, 15, 20, 25 };

	public static int[] holeResources = { 65553, 65554, 65555, 65556, 65557,
			65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566,
			65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575,
			65576, 65577, 65578, 65579, 65580, 65581, 65582, 65583, 65584,
			65585, 65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593,
			65594, 65595, 65596, 65597 };

}
