/*
 * Stand-in for the motion-capture data sets (HDM05 and PKU-MMD), which cannot be had here:
 * this generator writes small synthetic data in their place, in the file formats and at the
 * relative paths that the programs read. Nothing in the output comes from the real data sets;
 * the skeletons, motions, motion words and categories are all made up.
 */
package sampledata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Writes deterministic synthetic sample data that stand in for the HDM05 and PKU-MMD
 * motion-capture data sets: skeleton sequences, actions cut from them, their hard,
 * multi-overlay and soft-assigned motion words, ground truth, query lists and category
 * descriptions.
 * <p>
 * Items of one category are drawn around the category's pattern with noise (typical cluster
 * ids in the category's order, a periodic arm and leg motion), so they are nearer each other
 * than to items of other categories. One {@link Random} with a fixed seed and locale-free
 * number formatting make every run write the same bytes.
 */
public final class SampleDataGenerator {

    /** Seed of the single random generator. */
    public static final long SEED = 20_240_611L;

    private static final String KEY_PREFIX = "#objectKey messif.objects.keys.AbstractObjectKey ";

    private static final String HDM = "y:/datasets/mocap/hdm05/";
    private static final String HDM_MW = HDM + "motion_words/quantized/";
    private static final String HDM_SEQ_COORDS = HDM + "class130-sequences-coords.data";
    private static final String HDM_SEQ_HARD = HDM_MW + "sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350.data";
    private static final String HDM_SEQ_OVERLAYS = HDM_MW + "sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350.data";
    private static final String HDM_SEQ_GT = HDM + "meta/ground_truth-sequence_scenarios.txt";
    private static final String HDM_ACT_HARD = HDM_MW + "hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data";
    private static final String HDM_ACT_OVERLAYS = HDM_MW + "hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-pivots-kmedoids-350.data";
    private static final String CATEGORY_DESCRIPTIONS = HDM + "meta/category_description_short.txt";

    private static final String PKU = "y:/datasets/mocap/PKU-MMD/";
    private static final String PKU_SEQ_COORDS = PKU + "skeleton3D/sequences/messif/sequences-single-subject-all-POS.data";
    private static final String PKU_ACT_DIR = PKU + "skeleton3D/actions/single-subject/";
    private static final String PKU_ACT_COORDS = PKU_ACT_DIR + "actions-single-subject-all-POS.data";
    private static final String PKU_MW = "motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-1500";
    private static final String PKU_QUERIES = PKU + "meta/original/selectedQueryLocators.txt";
    private static final String PKU_ACT_GT = PKU + "meta/original/ground_truth-sequence_actions.txt";

    private static final String LOCAL = "C:/Users/user01/Desktop/PKU-localData/";
    private static final String[] EMPTY_FOLDERS = {
        "C:/Users/user01/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/",
        "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/",
    };

    private static final int HDM_VOCABULARY = 350;
    private static final int PKU_VOCABULARY = 1500;
    /** Number of typical cluster ids of a category. */
    private static final int TYPICAL_IDS = 12;
    /** Probability that a word is one of its category's typical ids. */
    private static final double TYPICAL_PROBABILITY = 0.7;
    /** Overlays 1.. of a multi-overlay word are (id * multiplier + addend) of overlay 0, or random. */
    private static final int[] OVERLAY_MULTIPLIERS = {3, 11, 13, 17};
    private static final int[] OVERLAY_ADDENDS = {101, 57, 211, 29};
    private static final double RANDOM_OVERLAY_PROBABILITY = 0.25;
    /** Number of clusters of a soft-assigned word; their distances stay below 4. */
    private static final int SOFT_K = 20;
    /** Frames between successive HDM05 motion words (120 fps reduced to 12 fps). */
    private static final int HDM_FRAMES_PER_WORD = 10;
    /** Segment length and shift, in frames, of the PKU-MMD motion words. */
    private static final int PKU_SEGMENT = 20;
    private static final int PKU_SHIFT = 4;

    private static final int[] HDM_SCENARIO_IDS = {11, 12, 13, 14, 15};
    private static final String[] HDM_SCENARIO_NAMES = {
        "scenario: walking around", "scenario: gymnastics", "scenario: sports",
        "scenario: dancing", "scenario: household chores",
    };
    private static final int[] HDM_ACTION_IDS = {21, 22, 23, 24, 25, 26};
    private static final String[] HDM_ACTION_NAMES = {
        "walk forward", "jumping jack", "punch", "kick forward", "wave with both hands", "squat",
    };
    /** The action categories that the sequences of each scenario hold in turn; each occurs five times. */
    private static final int[][] HDM_SCENARIO_ACTIONS = {{0, 1}, {2, 3}, {4, 5}, {0, 2, 4}, {1, 3, 5}};
    /** Fewest words of an HDM05 action of each category; the most is 2 more, within its half of the sequence. */
    private static final int[] HDM_ACTION_MIN_WORDS = {5, 8, 6, 11, 7, 13};
    private static final int[] PKU_ACTION_IDS = {1, 2, 3, 4, 5, 6};
    private static final String[] PKU_ACTION_NAMES = {
        "arm circles", "clapping", "knee raises", "jumping up", "bowing", "punching",
    };
    /** Shortest PKU-MMD action of each category, in frames; the longest is 3 more. */
    private static final int[] PKU_ACTION_MIN_LENGTHS = {25, 29, 33, 37, 27, 35};

    /*
     * Motions, one per category: frequency (Hz), arm forward offset, arm swing, right-arm phase
     * shift, arm raise, arm raise oscillation, elbow bend, elbow oscillation, leg swing, right-leg
     * phase shift, knee bend, torso bend (angles in degrees), vertical bob (cm), forward speed (cm/s).
     */
    private static final double[][] HDM_SCENARIO_MOTIONS = {
        motion(0.9, 0, 25, 180, 5, 0, 15, 10, 25, 180, 20, 3, 2, 10),
        motion(0.6, 0, 10, 0, 60, 50, 5, 5, 5, 0, 10, 5, 3, 0),
        motion(1.2, 10, 40, 180, 15, 10, 60, 40, 15, 180, 30, 10, 4, 3),
        motion(0.8, 5, 30, 90, 40, 20, 30, 20, 15, 90, 15, 8, 3, 2),
        motion(0.4, 20, 35, 0, 10, 5, 70, 30, 3, 0, 5, 30, 1, 0),
    };
    private static final double[][] HDM_ACTION_MOTIONS = {
        motion(1.0, 0, 30, 180, 5, 0, 20, 10, 30, 180, 30, 3, 2, 30),
        motion(1.5, 0, 0, 0, 80, 75, 5, 0, 0, 0, 10, 0, 6, 0),
        motion(1.8, 40, 50, 180, 0, 0, 80, 70, 0, 0, 10, 5, 1, 0),
        motion(1.0, 0, 10, 180, 20, 5, 30, 0, 50, 180, 40, 8, 2, 0),
        motion(1.6, 0, 0, 0, 140, 25, 40, 30, 0, 0, 0, 0, 0.5, 0),
        motion(0.7, 30, 40, 0, 0, 0, 10, 0, 40, 0, 90, 25, 15, 0),
    };
    private static final double[][] PKU_ACTION_MOTIONS = {
        motion(1.2, 20, 50, 0, 50, 40, 5, 0, 0, 0, 3, 0, 0.5, 0),
        motion(2.0, 70, 0, 0, 25, 20, 50, 20, 0, 0, 2, 5, 0.3, 0),
        motion(1.0, 0, 20, 180, 10, 0, 60, 0, 70, 180, 80, 5, 3, 0),
        motion(1.3, 10, 40, 0, 10, 5, 20, 10, 20, 0, 40, 10, 12, 0),
        motion(0.6, 0, 15, 0, 5, 0, 10, 5, 5, 0, 5, 50, 1, 0),
        motion(1.8, 30, 50, 180, 5, 0, 70, 60, 0, 0, 10, 5, 1, 0),
    };
    /** Standing still between the PKU-MMD actions. */
    private static final double[] PKU_IDLE_MOTION = motion(0.3, 0, 2, 180, 3, 1, 10, 2, 1, 0, 2, 1, 0.3, 0);

    /** Standard deviation, in cm, of the noise of every coordinate. */
    private static final double POSE_NOISE = 0.3;
    /** Standard deviation, in cm/s, of a sequence's drift velocity. */
    private static final double DRIFT_SPEED = 1.0;
    /** Standard deviation, in cm, of a sequence's starting position on the floor. */
    private static final double START_SPREAD = 3.0;

    /** HDM05-like skeleton: 31 joints in Vicon order, y up, cm, about 170 tall. */
    private static final Skeleton HDM_SKELETON = new Skeleton(
        new double[][] {
            {0, 95, 0},                                                         // 0 root
            {9, 91, 0}, {9, 51, 1}, {9, 9, -1}, {9, 2, 11}, {9, 1, 16},         // 1-5 left leg
            {-9, 91, 0}, {-9, 51, 1}, {-9, 9, -1}, {-9, 2, 11}, {-9, 1, 16},    // 6-10 right leg
            {0, 107, -1}, {0, 120, -2}, {0, 133, -2},                           // 11-13 back, thorax
            {0, 144, -1}, {0, 151, 0}, {0, 162, 1},                             // 14-16 neck, head
            {17, 141, -2}, {19, 113, -3}, {20, 88, -1}, {20, 86, 0},            // 17-20 left arm
            {20, 80, 1}, {20, 75, 1}, {18, 80, 4},                              // 21-23 left hand
            {-17, 141, -2}, {-19, 113, -3}, {-20, 88, -1}, {-20, 86, 0},        // 24-27 right arm
            {-20, 80, 1}, {-20, 75, 1}, {-18, 80, 4},                           // 28-30 right hand
        },
        range(17, 23), range(18, 23), range(24, 30), range(25, 30),
        range(1, 5), range(2, 5), range(6, 10), range(7, 10), range(11, 30));

    /** PKU-MMD-like skeleton: 25 joints in Kinect v2 order, y up, cm. */
    private static final Skeleton PKU_SKELETON = new Skeleton(
        new double[][] {
            {0, 95, 0}, {0, 120, -1}, {0, 146, -1}, {0, 160, 1},                 // 0-3 spine base .. head
            {18, 141, -2}, {20, 113, -3}, {20, 88, -1}, {20, 81, 0},             // 4-7 left arm
            {-18, 141, -2}, {-20, 113, -3}, {-20, 88, -1}, {-20, 81, 0},         // 8-11 right arm
            {9, 92, 0}, {9, 51, 1}, {9, 9, -1}, {9, 2, 11},                      // 12-15 left leg
            {-9, 92, 0}, {-9, 51, 1}, {-9, 9, -1}, {-9, 2, 11},                  // 16-19 right leg
            {0, 140, -2},                                                        // 20 spine shoulder
            {20, 74, 1}, {18, 80, 4}, {-20, 74, 1}, {-18, 80, 4},                // 21-24 hand tips, thumbs
        },
        new int[] {4, 5, 6, 7, 21, 22}, new int[] {5, 6, 7, 21, 22},
        new int[] {8, 9, 10, 11, 23, 24}, new int[] {9, 10, 11, 23, 24},
        range(12, 15), range(13, 15), range(16, 19), range(17, 19),
        new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 20, 21, 22, 23, 24});

    /** A motion of the tables, its angles in radians, with phase 0 as its last entry. */
    private static double[] motion(double... parameters) {
        double[] rtv = Arrays.copyOf(parameters, parameters.length + 1);
        for (int i = 1; i <= 11; i++) {
            rtv[i] = Math.toRadians(parameters[i]);
        }
        return rtv;
    }

    /** The joints from first to last. */
    private static int[] range(int first, int last) {
        int[] rtv = new int[last - first + 1];
        for (int i = 0; i < rtv.length; i++) {
            rtv[i] = first + i;
        }
        return rtv;
    }

    private final Random random = new Random(SEED);

    private final Path outputDirectory;

    private SampleDataGenerator(Path outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    /**
     * Writes all sample files under the given directory, creating directories as needed.
     * @param args args[0] is the output directory
     * @throws IOException if a file cannot be written
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java sampledata.SampleDataGenerator <output directory>");
            System.exit(2);
        }
        new SampleDataGenerator(Paths.get(args[0])).generate();
    }

    private void generate() throws IOException {
        generateHdm05();
        generatePku();
        StringBuilder descriptions = new StringBuilder();
        appendDescriptions(descriptions, PKU_ACTION_IDS, PKU_ACTION_NAMES);
        appendDescriptions(descriptions, HDM_SCENARIO_IDS, HDM_SCENARIO_NAMES);
        appendDescriptions(descriptions, HDM_ACTION_IDS, HDM_ACTION_NAMES);
        write(descriptions, HDM_SCENARIO_IDS.length + HDM_ACTION_IDS.length + PKU_ACTION_IDS.length, CATEGORY_DESCRIPTIONS);
        for (String folder : EMPTY_FOLDERS) {
            Files.createDirectories(outputDirectory.resolve(folder));
            System.out.println("created folder " + folder);
        }
    }

    /**
     * HDM05-like data: 20 sequences (5 scenarios x 4) of 200-220 frames at 120 fps, holding one
     * or two actions each (6 categories x 5), with a hard and a multi-overlay word per 10 frames;
     * an action's words are its parent sequence's words at its frames.
     */
    private void generateHdm05() throws IOException {
        int[][] typical = typicalIds(HDM_SCENARIO_IDS.length + HDM_ACTION_IDS.length, HDM_VOCABULARY, 1);
        StringBuilder coords = new StringBuilder();
        StringBuilder seqHard = new StringBuilder();
        StringBuilder seqOverlays = new StringBuilder();
        StringBuilder groundTruth = new StringBuilder();
        StringBuilder actHard = new StringBuilder();
        StringBuilder actOverlays = new StringBuilder();
        int sequencesPerScenario = 4;
        int sequenceCount = HDM_SCENARIO_IDS.length * sequencesPerScenario;
        int actionCount = 0;
        int[] scenarioActionCount = new int[HDM_SCENARIO_IDS.length];
        for (int s = 0; s < sequenceCount; s++) {
            int seqId = 3101 + s;
            int scenario = s / sequencesPerScenario;
            int frames = 200 + random.nextInt(21);
            int words = frames / HDM_FRAMES_PER_WORD;

            // actions, in word units: one in odd sequences, one in each half of even ones
            int actionsHere = s % 2 == 0 ? 2 : 1;
            int[] actionCategory = new int[actionsHere];
            int[] actionStart = new int[actionsHere];
            int[] actionWords = new int[actionsHere];
            for (int a = 0; a < actionsHere; a++) {
                int[] scenarioActions = HDM_SCENARIO_ACTIONS[scenario];
                actionCategory[a] = scenarioActions[scenarioActionCount[scenario]++ % scenarioActions.length];
                actionCount++;
                int from = actionsHere == 1 || a == 0 ? 0 : words / 2;
                int to = actionsHere == 1 || a == 1 ? words : words / 2;
                actionWords[a] = Math.min(HDM_ACTION_MIN_WORDS[actionCategory[a]] + random.nextInt(3), to - from);
                actionStart[a] = from + random.nextInt(to - from - actionWords[a] + 1);
            }

            double[] scenarioMotion = vary(HDM_SCENARIO_MOTIONS[scenario]);
            double[][] frameMotions = new double[frames][];
            Arrays.fill(frameMotions, scenarioMotion);
            for (int a = 0; a < actionsHere; a++) {
                int first = actionStart[a] * HDM_FRAMES_PER_WORD;
                Arrays.fill(frameMotions, first, first + actionWords[a] * HDM_FRAMES_PER_WORD, vary(HDM_ACTION_MOTIONS[actionCategory[a]]));
            }
            String locator = seqId + "_0_0_0";
            appendMocapRecord(coords, locator, animate(HDM_SKELETON, frameMotions, 120.0), HDM_SKELETON.base.length);

            // words: the scenario's pattern, the action's pattern inside an action
            String[] hard = new String[words];
            String[] overlays = new String[words];
            int scenarioStart = random.nextInt(2);
            int[] actionPatternStart = new int[actionsHere];
            for (int a = 0; a < actionsHere; a++) {
                actionPatternStart[a] = random.nextInt(2);
            }
            for (int w = 0; w < words; w++) {
                int[] pattern = typical[scenario];
                int position = scenarioStart + w;
                for (int a = 0; a < actionsHere; a++) {
                    if (w >= actionStart[a] && w < actionStart[a] + actionWords[a]) {
                        pattern = typical[HDM_SCENARIO_IDS.length + actionCategory[a]];
                        position = actionPatternStart[a] + w - actionStart[a];
                    }
                }
                int id = drawWord(pattern, position, HDM_VOCABULARY);
                hard[w] = Integer.toString(id);
                overlays[w] = overlayWord(id, HDM_VOCABULARY);
            }
            appendWordRecord(seqHard, locator, hard, 0, words);
            appendWordRecord(seqOverlays, locator, overlays, 0, words);
            groundTruth.append(seqId).append('_').append(HDM_SCENARIO_IDS[scenario]).append('\n');

            for (int a = 0; a < actionsHere; a++) {
                String actionLocator = seqId + "_" + HDM_ACTION_IDS[actionCategory[a]] + "_"
                    + actionStart[a] * HDM_FRAMES_PER_WORD + "_" + actionWords[a] * HDM_FRAMES_PER_WORD;
                appendWordRecord(actHard, actionLocator, hard, actionStart[a], actionWords[a]);
                appendWordRecord(actOverlays, actionLocator, overlays, actionStart[a], actionWords[a]);
            }
        }
        write(coords, sequenceCount, HDM_SEQ_COORDS);
        write(seqHard, sequenceCount, HDM_SEQ_HARD);
        write(seqOverlays, sequenceCount, HDM_SEQ_OVERLAYS);
        write(groundTruth, sequenceCount, HDM_SEQ_GT);
        write(actHard, actionCount, HDM_ACT_HARD);
        write(actOverlays, actionCount, HDM_ACT_OVERLAYS);
    }

    /**
     * PKU-MMD-like data: 8 sequences at 30 fps, holding 4 or 5 actions each (6 categories x 6)
     * between idle frames; an action record holds exactly its parent sequence's frames, with
     * hard and soft-assigned words of segment 20 and shift 4 frames.
     */
    private void generatePku() throws IOException {
        int[][] typical = typicalIds(PKU_ACTION_IDS.length, PKU_VOCABULARY, SOFT_K);
        StringBuilder sequences = new StringBuilder();
        StringBuilder actions = new StringBuilder();
        StringBuilder hard = new StringBuilder();
        StringBuilder soft = new StringBuilder();
        StringBuilder groundTruth = new StringBuilder();
        List<List<String>> locatorsByCategory = new ArrayList<>();
        for (int c = 0; c < PKU_ACTION_IDS.length; c++) {
            locatorsByCategory.add(new ArrayList<>());
        }
        int sequenceCount = 8;
        int actionCount = 0;
        for (int s = 0; s < sequenceCount; s++) {
            int seqId = 291 + s;
            int actionsHere = s < 4 ? 5 : 4;
            int[] category = new int[actionsHere];
            int[] offset = new int[actionsHere];
            int[] length = new int[actionsHere];
            int frames = idleGap(actionsHere);
            for (int a = 0; a < actionsHere; a++) {
                category[a] = actionCount++ % PKU_ACTION_IDS.length;
                length[a] = PKU_ACTION_MIN_LENGTHS[category[a]] + random.nextInt(4);
                offset[a] = frames;
                frames += length[a] + idleGap(actionsHere);
            }
            double[][] frameMotions = new double[Math.max(frames, 150)][];
            Arrays.fill(frameMotions, vary(PKU_IDLE_MOTION));
            for (int a = 0; a < actionsHere; a++) {
                Arrays.fill(frameMotions, offset[a], offset[a] + length[a], vary(PKU_ACTION_MOTIONS[category[a]]));
            }
            String[] poses = animate(PKU_SKELETON, frameMotions, 30.0);
            appendMocapRecord(sequences, seqId + "_0_0_0", poses, PKU_SKELETON.base.length);

            for (int a = 0; a < actionsHere; a++) {
                String locator = seqId + "_" + PKU_ACTION_IDS[category[a]] + "_" + offset[a] + "_" + length[a];
                appendMocapRecord(actions, locator, Arrays.copyOfRange(poses, offset[a], offset[a] + length[a]), PKU_SKELETON.base.length);
                int words = (length[a] - PKU_SEGMENT) / PKU_SHIFT + 1;
                String[] hardWords = new String[words];
                String[] softWords = new String[words];
                int start = random.nextInt(2);
                for (int w = 0; w < words; w++) {
                    int id = drawWord(typical[category[a]], start + w, PKU_VOCABULARY);
                    hardWords[w] = Integer.toString(id);
                    softWords[w] = softWord(id, PKU_VOCABULARY);
                }
                appendWordRecord(hard, locator, hardWords, 0, words);
                appendWordRecord(soft, locator, softWords, 0, words);
                groundTruth.append(locator).append('\n');
                locatorsByCategory.get(category[a]).add(locator);
            }
        }

        // two queries per category: its first and fourth member, from different sequences
        StringBuilder queries = new StringBuilder();
        for (List<String> members : locatorsByCategory) {
            queries.append(queries.length() > 0 ? "\n" : "").append(members.get(0)).append('\n').append(members.get(3));
        }

        write(sequences, sequenceCount, PKU_SEQ_COORDS);
        write(actions, actionCount, PKU_ACT_COORDS, LOCAL + "actions-single-subject-all-POS.data");
        write(hard, actionCount, PKU_ACT_DIR + PKU_MW + ".data");
        write(soft, actionCount, PKU_ACT_DIR + PKU_MW + "-softD4+ K20.data", PKU_ACT_DIR + PKU_MW + "-softD4K20.data", LOCAL + PKU_MW + "-softD4K20.data");
        write(queries, 2 * PKU_ACTION_IDS.length, PKU_QUERIES, LOCAL + "selectedQueryLocators.txt");
        write(groundTruth, actionCount, PKU_ACT_GT, LOCAL + "ground_truth-sequence_actions.txt");
    }

    /** Idle frames before, between or after actions: 3-5 among five actions, 6-9 among four. */
    private int idleGap(int actionsHere) {
        return actionsHere == 5 ? 3 + random.nextInt(3) : 6 + random.nextInt(4);
    }

    /**
     * Distinct typical cluster ids of each category, in the category's order, at least stride
     * apart (a stride of SOFT_K keeps the soft words of different typical ids apart).
     */
    private int[][] typicalIds(int categories, int vocabulary, int stride) {
        int[] slots = new int[vocabulary / stride];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        for (int i = slots.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = slots[i];
            slots[i] = slots[j];
            slots[j] = swap;
        }
        int[][] rtv = new int[categories][TYPICAL_IDS];
        for (int c = 0; c < categories; c++) {
            for (int i = 0; i < TYPICAL_IDS; i++) {
                rtv[c][i] = slots[c * TYPICAL_IDS + i] * stride + random.nextInt(Math.min(stride, 4));
            }
        }
        return rtv;
    }

    /**
     * A hard word around a category's pattern: mostly the pattern's id at the position
     * (sometimes one step off), otherwise a random id, half of the time a few steps above a
     * typical one.
     */
    private int drawWord(int[] pattern, int position, int vocabulary) {
        double r = random.nextDouble();
        if (r < TYPICAL_PROBABILITY) {
            int index = position;
            if (random.nextDouble() < 0.2) {
                index += random.nextBoolean() ? 1 : -1;
            }
            return pattern[Math.floorMod(index, pattern.length)];
        }
        if (r < (1 + TYPICAL_PROBABILITY) / 2) {
            return Math.floorMod(pattern[random.nextInt(pattern.length)] + 1 + random.nextInt(8), vocabulary);
        }
        return random.nextInt(vocabulary);
    }

    private String overlayWord(int hardId, int vocabulary) {
        StringBuilder rtv = new StringBuilder().append(hardId);
        for (int k = 0; k < OVERLAY_MULTIPLIERS.length; k++) {
            int id = random.nextDouble() < RANDOM_OVERLAY_PROBABILITY
                ? random.nextInt(vocabulary)
                : (hardId * OVERLAY_MULTIPLIERS[k] + OVERLAY_ADDENDS[k]) % vocabulary;
            rtv.append(',').append(id);
        }
        return rtv.toString();
    }

    /** A soft word: the hard id and the ids after it, at ascending distances from 0.05 to below 3.9. */
    private String softWord(int hardId, int vocabulary) {
        StringBuilder rtv = new StringBuilder();
        int hundredths = 5 + random.nextInt(56);
        for (int i = 0; i < SOFT_K; i++) {
            rtv.append(i > 0 ? "," : "").append((hardId + i) % vocabulary).append(':');
            appendFixed2(rtv, hundredths / 100.0);
            hundredths += 1 + random.nextInt(17);
        }
        return rtv.toString();
    }

    /** A motion with amplitudes and frequency a little changed and a random phase. */
    private double[] vary(double[] motion) {
        double[] rtv = motion.clone();
        for (int i = 0; i < 14; i++) {
            if (i != 3 && i != 9) {
                rtv[i] *= 1 + random.nextGaussian() * (i == 0 ? 0.05 : 0.08);
            }
        }
        rtv[14] = random.nextDouble() * 2 * Math.PI;
        return rtv;
    }

    /** The text form of each frame's pose: frame f follows frameMotions[f], the body drifts, every coordinate is noisy. */
    private String[] animate(Skeleton skeleton, double[][] frameMotions, double fps) {
        double rootX = random.nextGaussian() * START_SPREAD;
        double rootZ = random.nextGaussian() * START_SPREAD;
        double driftX = random.nextGaussian() * DRIFT_SPEED;
        double driftZ = random.nextGaussian() * DRIFT_SPEED;
        String[] rtv = new String[frameMotions.length];
        StringBuilder line = new StringBuilder();
        for (int f = 0; f < frameMotions.length; f++) {
            double[][] pose = skeleton.pose(frameMotions[f], f / fps);
            rootX += driftX / fps;
            rootZ += (driftZ + frameMotions[f][13]) / fps;
            line.setLength(0);
            for (int j = 0; j < pose.length; j++) {
                line.append(j > 0 ? ";" : "");
                appendFixed2(line, pose[j][0] + rootX + random.nextGaussian() * POSE_NOISE);
                line.append(',');
                appendFixed2(line, pose[j][1] + random.nextGaussian() * POSE_NOISE);
                line.append(',');
                appendFixed2(line, pose[j][2] + rootZ + random.nextGaussian() * POSE_NOISE);
            }
            rtv[f] = line.toString();
        }
        return rtv;
    }

    /** Appends a number with two decimals, independently of the locale. */
    private static void appendFixed2(StringBuilder sb, double value) {
        long hundredths = Math.round(value * 100);
        sb.append(hundredths < 0 ? "-" : "").append(Math.abs(hundredths) / 100).append('.');
        long fraction = Math.abs(hundredths) % 100;
        sb.append(fraction < 10 ? "0" : "").append(fraction);
    }

    private static void appendMocapRecord(StringBuilder sb, String locator, String[] poses, int jointCount) {
        sb.append(KEY_PREFIX).append(locator).append('\n');
        sb.append(poses.length).append(';').append(jointCount).append('\n');
        for (String pose : poses) {
            sb.append(pose).append('\n');
        }
    }

    /** Appends a motion-word record of the count words from index from. */
    private static void appendWordRecord(StringBuilder sb, String locator, String[] words, int from, int count) {
        sb.append(KEY_PREFIX).append(locator).append('\n');
        sb.append(String.join(";", Arrays.copyOfRange(words, from, from + count))).append('\n');
    }

    /** Appends "id TAB description" lines. */
    private static void appendDescriptions(StringBuilder sb, int[] ids, String[] names) {
        for (int i = 0; i < ids.length; i++) {
            sb.append(ids[i]).append('\t').append(names[i]).append('\n');
        }
    }

    /** Writes the content to each path under the output directory, creating its directories. */
    private void write(CharSequence content, int records, String... relativePaths) throws IOException {
        for (String relativePath : relativePaths) {
            Path path = outputDirectory.resolve(relativePath);
            Files.createDirectories(path.getParent());
            Files.write(path, content.toString().getBytes(StandardCharsets.US_ASCII));
            System.out.println("wrote " + records + " records to " + relativePath);
        }
    }

    /**
     * A skeleton: its standing pose and the joint chains that a motion rotates, each chain's
     * first joint being its pivot: left arm, left forearm, right arm, right forearm, left leg,
     * left shin, right leg, right shin, upper body.
     */
    private static final class Skeleton {
        final double[][] base;
        final int[][] chains;

        Skeleton(double[][] base, int[]... chains) {
            this.base = base;
            this.chains = chains;
        }

        /** Joint coordinates of the pose of motion m at time t, relative to the body's position. */
        double[][] pose(double[] m, double t) {
            double[][] p = new double[base.length][];
            for (int j = 0; j < base.length; j++) {
                p[j] = base[j].clone();
            }
            double w = 2 * Math.PI * m[0] * t + m[14];
            double half = Math.PI / 2;
            // distal joints first, in the standing pose's frame, then the chains that carry them
            for (int side = 0; side < 2; side++) {
                double arm = w + side * m[3];
                double leg = w + side * m[9];
                rotate(p, chains[2 * side + 1], 1, 2, -(m[6] + m[7] * 0.5 * (1 + StrictMath.sin(arm))));
                rotate(p, chains[2 * side], 0, 1, (1 - 2 * side) * (m[4] + m[5] * StrictMath.sin(arm + half)));
                rotate(p, chains[2 * side], 1, 2, -(m[1] + m[2] * StrictMath.sin(arm)));
                rotate(p, chains[2 * side + 5], 1, 2, m[10] * 0.5 * (1 + StrictMath.sin(leg + half)));
                rotate(p, chains[2 * side + 4], 1, 2, -m[8] * StrictMath.sin(leg + Math.PI));
            }
            rotate(p, chains[8], 1, 2, m[11] * 0.5 * (1 + StrictMath.sin(w)));
            double bob = m[12] * StrictMath.sin(2 * w);
            for (double[] joint : p) {
                joint[1] += bob;
            }
            return p;
        }

        /** Rotates the chain's joints around its pivot in the plane of axes a and b (y-z: about x, x-y: about z). */
        private static void rotate(double[][] p, int[] chain, int a, int b, double angle) {
            double cos = StrictMath.cos(angle);
            double sin = StrictMath.sin(angle);
            double pa = p[chain[0]][a];
            double pb = p[chain[0]][b];
            for (int j : chain) {
                double x = p[j][a] - pa;
                double y = p[j][b] - pb;
                p[j][a] = pa + x * cos - y * sin;
                p[j][b] = pb + x * sin + y * cos;
            }
        }
    }

}
