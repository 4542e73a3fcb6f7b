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
 * Items of one category are drawn around the category's pattern with noise: motion words
 * come mostly from the category's typical cluster ids in the category's order, and poses
 * follow the category's periodic arm and leg motion. Items of a category are therefore
 * nearer each other than to items of other categories, but not identical.
 * <p>
 * All randomness comes from one {@link Random} with the fixed seed {@link #SEED}, consumed
 * in a fixed order, and numbers are written without locale-dependent formatting, so every
 * run writes the same bytes.
 */
public final class SampleDataGenerator {

    /** Seed of the single random generator; the same seed writes the same bytes. */
    public static final long SEED = 20_240_611L;

    /** First line of every object record, followed by the locator. */
    private static final String KEY_PREFIX = "#objectKey messif.objects.keys.AbstractObjectKey ";

    // ---------------------------------------------------------------- paths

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
    private static final String PKU_MW_DIR = PKU_ACT_DIR + "motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/";
    private static final String PKU_ACT_HARD = PKU_MW_DIR + "kmeans-1500.data";
    private static final String PKU_ACT_SOFT_SPACE = PKU_MW_DIR + "kmeans-1500-softD4+ K20.data";
    private static final String PKU_ACT_SOFT = PKU_MW_DIR + "kmeans-1500-softD4K20.data";
    private static final String PKU_QUERIES = PKU + "meta/original/selectedQueryLocators.txt";
    private static final String PKU_ACT_GT = PKU + "meta/original/ground_truth-sequence_actions.txt";

    private static final String LOCAL = "C:/Users/user01/Desktop/PKU-localData/";
    private static final String[] EMPTY_FOLDERS = {
        "C:/Users/user01/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/",
        "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/",
    };

    // ---------------------------------------------------------------- motion words

    /** Vocabulary size of the HDM05 motion words. */
    private static final int HDM_VOCABULARY = 350;
    /** Vocabulary size of the PKU-MMD motion words. */
    private static final int PKU_VOCABULARY = 1500;
    /** Number of typical cluster ids of a category. */
    private static final int TYPICAL_IDS = 12;
    /** Probability that a word is one of its category's typical ids. */
    private static final double TYPICAL_PROBABILITY = 0.7;
    /** Number of overlays of a multi-overlay word. */
    private static final int OVERLAYS = 5;
    /** Probability that a further overlay of a multi-overlay word is a random id. */
    private static final double RANDOM_OVERLAY_PROBABILITY = 0.25;
    /** Multipliers of the fixed functions that give overlays 1.. from overlay 0. */
    private static final int[] OVERLAY_MULTIPLIERS = {1, 3, 11, 13, 17};
    /** Addends of the fixed functions that give overlays 1.. from overlay 0. */
    private static final int[] OVERLAY_ADDENDS = {0, 101, 57, 211, 29};
    /** Number of clusters of a soft-assigned word. */
    private static final int SOFT_K = 20;
    /** Bound of the distances of a soft-assigned word. */
    private static final double SOFT_D = 4.0;
    /** Number of frames between successive HDM05 motion words (120 fps reduced to 12 fps). */
    private static final int HDM_FRAMES_PER_WORD = 10;
    /** Segment length, in frames, of the PKU-MMD motion words. */
    private static final int PKU_SEGMENT = 20;
    /** Segment shift, in frames, of the PKU-MMD motion words. */
    private static final int PKU_SHIFT = 4;

    // ---------------------------------------------------------------- categories

    /** HDM05 scenario categories (whole sequences): ids and descriptions. */
    private static final int[] HDM_SCENARIO_IDS = {11, 12, 13, 14, 15};
    private static final String[] HDM_SCENARIO_NAMES = {
        "scenario: walking around", "scenario: gymnastics", "scenario: sports",
        "scenario: dancing", "scenario: household chores",
    };
    /** HDM05 action categories (cut from the sequences): ids and descriptions. */
    private static final int[] HDM_ACTION_IDS = {21, 22, 23, 24, 25, 26};
    private static final String[] HDM_ACTION_NAMES = {
        "walk forward", "jumping jack", "punch", "kick forward", "wave with both hands", "squat",
    };
    /**
     * Action categories (indexes into the HDM05 action ids) that the sequences of each scenario
     * hold, in turn; every action category occurs five times over the 20 sequences.
     */
    private static final int[][] HDM_SCENARIO_ACTIONS = {{0, 1}, {2, 3}, {4, 5}, {0, 2, 4}, {1, 3, 5}};
    /**
     * Fewest motion words of the HDM05 actions of each category; the most is 2 more, but an
     * action never takes more than its half of a sequence that holds two.
     */
    private static final int[] HDM_ACTION_MIN_WORDS = {5, 8, 6, 11, 7, 13};
    /** PKU-MMD action categories: ids and descriptions. */
    private static final int[] PKU_ACTION_IDS = {1, 2, 3, 4, 5, 6};
    private static final String[] PKU_ACTION_NAMES = {
        "arm circles", "clapping", "knee raises", "jumping up", "bowing", "punching",
    };
    /** Shortest length, in frames, of the PKU-MMD actions of each category; the longest is 3 more. */
    private static final int[] PKU_ACTION_MIN_LENGTHS = {25, 29, 33, 37, 27, 35};

    /*
     * Motions, one per category. Arguments: frequency (Hz), arm forward offset, arm swing,
     * right-arm phase shift, arm raise, arm raise oscillation, elbow bend, elbow oscillation,
     * leg swing, right-leg phase shift, knee bend, torso bend (all angles in degrees),
     * vertical bob (cm), forward speed (cm/s).
     */
    private static final Motion[] HDM_SCENARIO_MOTIONS = {
        motion(0.9, 0, 25, 180, 5, 0, 15, 10, 25, 180, 20, 3, 2, 10),
        motion(0.6, 0, 10, 0, 60, 50, 5, 5, 5, 0, 10, 5, 3, 0),
        motion(1.2, 10, 40, 180, 15, 10, 60, 40, 15, 180, 30, 10, 4, 3),
        motion(0.8, 5, 30, 90, 40, 20, 30, 20, 15, 90, 15, 8, 3, 2),
        motion(0.4, 20, 35, 0, 10, 5, 70, 30, 3, 0, 5, 30, 1, 0),
    };
    private static final Motion[] HDM_ACTION_MOTIONS = {
        motion(1.0, 0, 30, 180, 5, 0, 20, 10, 30, 180, 30, 3, 2, 30),
        motion(1.5, 0, 0, 0, 80, 75, 5, 0, 0, 0, 10, 0, 6, 0),
        motion(1.8, 40, 50, 180, 0, 0, 80, 70, 0, 0, 10, 5, 1, 0),
        motion(1.0, 0, 10, 180, 20, 5, 30, 0, 50, 180, 40, 8, 2, 0),
        motion(1.6, 0, 0, 0, 140, 25, 40, 30, 0, 0, 0, 0, 0.5, 0),
        motion(0.7, 30, 40, 0, 0, 0, 10, 0, 40, 0, 90, 25, 15, 0),
    };
    private static final Motion[] PKU_ACTION_MOTIONS = {
        motion(1.2, 20, 50, 0, 50, 40, 5, 0, 0, 0, 3, 0, 0.5, 0),
        motion(2.0, 70, 0, 0, 25, 20, 50, 20, 0, 0, 2, 5, 0.3, 0),
        motion(1.0, 0, 20, 180, 10, 0, 60, 0, 70, 180, 80, 5, 3, 0),
        motion(1.3, 10, 40, 0, 10, 5, 20, 10, 20, 0, 40, 10, 12, 0),
        motion(0.6, 0, 15, 0, 5, 0, 10, 5, 5, 0, 5, 50, 1, 0),
        motion(1.8, 30, 50, 180, 5, 0, 70, 60, 0, 0, 10, 5, 1, 0),
    };
    /** Standing still between the PKU-MMD actions. */
    private static final Motion PKU_IDLE_MOTION = motion(0.3, 0, 2, 180, 3, 1, 10, 2, 1, 0, 2, 1, 0.3, 0);

    /** Standard deviation, in cm, of the noise added to every coordinate. */
    private static final double POSE_NOISE = 0.3;
    /** Standard deviation, in cm/s, of a sequence's drift velocity. */
    private static final double DRIFT_SPEED = 1.0;
    /** Standard deviation, in cm, of a sequence's starting position on the floor. */
    private static final double START_SPREAD = 3.0;

    // ---------------------------------------------------------------- skeletons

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
        17, new int[] {18, 19, 20, 21, 22, 23}, 18, new int[] {19, 20, 21, 22, 23},
        24, new int[] {25, 26, 27, 28, 29, 30}, 25, new int[] {26, 27, 28, 29, 30},
        1, new int[] {2, 3, 4, 5}, 2, new int[] {3, 4, 5},
        6, new int[] {7, 8, 9, 10}, 7, new int[] {8, 9, 10},
        11, new int[] {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30});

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
        4, new int[] {5, 6, 7, 21, 22}, 5, new int[] {6, 7, 21, 22},
        8, new int[] {9, 10, 11, 23, 24}, 9, new int[] {10, 11, 23, 24},
        12, new int[] {13, 14, 15}, 13, new int[] {14, 15},
        16, new int[] {17, 18, 19}, 17, new int[] {18, 19},
        0, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 20, 21, 22, 23, 24});

    /**
     * Makes a motion whose angles are given in degrees, with phase 0.
     * Arguments as in the motion tables.
     */
    private static Motion motion(double frequency, double armForward, double armSwing, double armPhase,
            double armRaise, double armRaiseOscillation, double elbowBend, double elbowOscillation,
            double legSwing, double legPhase, double kneeBend, double torsoBend, double bob, double speed) {
        return new Motion(frequency, Math.toRadians(armForward), Math.toRadians(armSwing), Math.toRadians(armPhase),
            Math.toRadians(armRaise), Math.toRadians(armRaiseOscillation), Math.toRadians(elbowBend),
            Math.toRadians(elbowOscillation), Math.toRadians(legSwing), Math.toRadians(legPhase),
            Math.toRadians(kneeBend), Math.toRadians(torsoBend), bob, speed, 0);
    }

    // ---------------------------------------------------------------- state

    /** The single source of randomness. */
    private final Random random = new Random(SEED);

    /** Output directory. */
    private final Path outputDirectory;

    /**
     * @param outputDirectory directory under which all files are written
     */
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

    /**
     * Generates and writes all files.
     */
    private void generate() throws IOException {
        generateHdm05();
        generatePku();
        StringBuilder descriptions = new StringBuilder();
        appendDescriptions(descriptions, PKU_ACTION_IDS, PKU_ACTION_NAMES);
        appendDescriptions(descriptions, HDM_SCENARIO_IDS, HDM_SCENARIO_NAMES);
        appendDescriptions(descriptions, HDM_ACTION_IDS, HDM_ACTION_NAMES);
        write(CATEGORY_DESCRIPTIONS, descriptions.toString(), HDM_SCENARIO_IDS.length + HDM_ACTION_IDS.length + PKU_ACTION_IDS.length);
        for (String folder : EMPTY_FOLDERS) {
            Files.createDirectories(outputDirectory.resolve(folder));
            System.out.println("created folder " + folder);
        }
    }

    // ---------------------------------------------------------------- HDM05

    /**
     * HDM05-like data: 20 sequences (5 scenarios x 4) of 200-220 frames at 120 fps, each holding
     * one or two actions (6 action categories x 5, each scenario holding its own few action
     * categories), with one hard and one multi-overlay motion word per 10 frames; the actions'
     * words are the parent sequence's words at the action's frames.
     */
    private void generateHdm05() throws IOException {
        int[][] typical = typicalIdsHard(HDM_SCENARIO_IDS.length + HDM_ACTION_IDS.length, HDM_VOCABULARY);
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

            // actions, in word units: one in odd sequences, two (one in each half) in even ones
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

            // poses
            Motion scenarioMotion = HDM_SCENARIO_MOTIONS[scenario].vary(random);
            Motion[] actionMotions = new Motion[actionsHere];
            for (int a = 0; a < actionsHere; a++) {
                actionMotions[a] = HDM_ACTION_MOTIONS[actionCategory[a]].vary(random);
            }
            Motion[] frameMotions = new Motion[frames];
            for (int f = 0; f < frames; f++) {
                frameMotions[f] = scenarioMotion;
                for (int a = 0; a < actionsHere; a++) {
                    int first = actionStart[a] * HDM_FRAMES_PER_WORD;
                    if (f >= first && f < first + actionWords[a] * HDM_FRAMES_PER_WORD) {
                        frameMotions[f] = actionMotions[a];
                    }
                }
            }
            String locator = seqId + "_0_0_0";
            appendMocapRecord(coords, locator, animate(HDM_SKELETON, frameMotions, 120.0), HDM_SKELETON.jointCount());

            // motion words: the scenario's pattern, the action's pattern inside an action
            int[] hard = new int[words];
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
                hard[w] = drawWord(pattern, position, HDM_VOCABULARY);
            }
            String[] overlays = new String[words];
            for (int w = 0; w < words; w++) {
                overlays[w] = overlayWord(hard[w], HDM_VOCABULARY);
            }
            appendWordRecord(seqHard, locator, hardWords(hard), 0, words);
            appendWordRecord(seqOverlays, locator, overlays, 0, words);
            groundTruth.append(seqId).append('_').append(HDM_SCENARIO_IDS[scenario]).append('\n');

            for (int a = 0; a < actionsHere; a++) {
                String actionLocator = seqId + "_" + HDM_ACTION_IDS[actionCategory[a]] + "_"
                    + actionStart[a] * HDM_FRAMES_PER_WORD + "_" + actionWords[a] * HDM_FRAMES_PER_WORD;
                appendWordRecord(actHard, actionLocator, hardWords(hard), actionStart[a], actionWords[a]);
                appendWordRecord(actOverlays, actionLocator, overlays, actionStart[a], actionWords[a]);
            }
        }
        write(HDM_SEQ_COORDS, coords.toString(), sequenceCount);
        write(HDM_SEQ_HARD, seqHard.toString(), sequenceCount);
        write(HDM_SEQ_OVERLAYS, seqOverlays.toString(), sequenceCount);
        write(HDM_SEQ_GT, groundTruth.toString(), sequenceCount);
        write(HDM_ACT_HARD, actHard.toString(), actionCount);
        write(HDM_ACT_OVERLAYS, actOverlays.toString(), actionCount);
    }

    // ---------------------------------------------------------------- PKU-MMD

    /**
     * PKU-MMD-like data: 8 sequences at 30 fps, each holding 4 or 5 actions (6 categories x 6,
     * 25-40 frames long depending on the category) separated by idle frames; the action
     * records hold exactly the parent sequence's frames, with hard and soft-assigned motion
     * words of segment 20 and shift 4 frames.
     */
    private void generatePku() throws IOException {
        int[][] typical = typicalIdsSpread(PKU_ACTION_IDS.length, PKU_VOCABULARY);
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
            frames = Math.max(frames, 150);

            Motion idle = PKU_IDLE_MOTION.vary(random);
            Motion[] frameMotions = new Motion[frames];
            Arrays.fill(frameMotions, idle);
            for (int a = 0; a < actionsHere; a++) {
                Motion motion = PKU_ACTION_MOTIONS[category[a]].vary(random);
                Arrays.fill(frameMotions, offset[a], offset[a] + length[a], motion);
            }
            String[] poses = animate(PKU_SKELETON, frameMotions, 30.0);
            appendMocapRecord(sequences, seqId + "_0_0_0", poses, PKU_SKELETON.jointCount());

            for (int a = 0; a < actionsHere; a++) {
                String locator = seqId + "_" + PKU_ACTION_IDS[category[a]] + "_" + offset[a] + "_" + length[a];
                String[] actionPoses = Arrays.copyOfRange(poses, offset[a], offset[a] + length[a]);
                appendMocapRecord(actions, locator, actionPoses, PKU_SKELETON.jointCount());
                int words = (length[a] - PKU_SEGMENT) / PKU_SHIFT + 1;
                int[] hardIds = new int[words];
                String[] softWords = new String[words];
                int start = random.nextInt(2);
                for (int w = 0; w < words; w++) {
                    hardIds[w] = drawWord(typical[category[a]], start + w, PKU_VOCABULARY);
                    softWords[w] = softWord(hardIds[w], PKU_VOCABULARY);
                }
                appendWordRecord(hard, locator, hardWords(hardIds), 0, words);
                appendWordRecord(soft, locator, softWords, 0, words);
                groundTruth.append(locator).append('\n');
                locatorsByCategory.get(category[a]).add(locator);
            }
        }

        // two queries per category: its first and fourth member (from different sequences)
        StringBuilder queries = new StringBuilder();
        int queryCount = 0;
        for (List<String> members : locatorsByCategory) {
            for (int index : new int[] {0, 3}) {
                queries.append(queryCount++ > 0 ? "\n" : "").append(members.get(index));
            }
        }

        write(PKU_SEQ_COORDS, sequences.toString(), sequenceCount);
        write(PKU_ACT_COORDS, actions.toString(), actionCount);
        write(PKU_ACT_HARD, hard.toString(), actionCount);
        write(PKU_ACT_SOFT_SPACE, soft.toString(), actionCount);
        write(PKU_ACT_SOFT, soft.toString(), actionCount);
        write(PKU_QUERIES, queries.toString(), queryCount);
        write(PKU_ACT_GT, groundTruth.toString(), actionCount);

        write(LOCAL + "sequences-single-subject-all-POS.data", sequences.toString(), sequenceCount);
        write(LOCAL + "actions-single-subject-all-POS.data", actions.toString(), actionCount);
        write(LOCAL + "selectedQueryLocators.txt", queries.toString(), queryCount);
        write(LOCAL + "ground_truth-sequence_actions.txt", groundTruth.toString(), actionCount);
        write(LOCAL + "motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-1500-softD4K20.data",
            soft.toString(), actionCount);
    }

    /**
     * @param actionsHere number of actions in the sequence
     * @return number of idle frames before, between or after actions: 3-5 in a sequence of
     * five actions, 6-9 in one of four
     */
    private int idleGap(int actionsHere) {
        return actionsHere == 5 ? 3 + random.nextInt(3) : 6 + random.nextInt(4);
    }

    // ---------------------------------------------------------------- motion words

    /**
     * Picks distinct typical cluster ids for each category.
     * @param categories number of categories
     * @param vocabulary vocabulary size
     * @return the typical ids of each category, in the category's order
     */
    private int[][] typicalIdsHard(int categories, int vocabulary) {
        int[] ids = shuffledRange(vocabulary);
        int[][] rtv = new int[categories][TYPICAL_IDS];
        for (int c = 0; c < categories; c++) {
            System.arraycopy(ids, c * TYPICAL_IDS, rtv[c], 0, TYPICAL_IDS);
        }
        return rtv;
    }

    /**
     * Picks typical cluster ids about {@link #SOFT_K} apart, so that the soft-assigned words
     * of different typical ids seldom share clusters.
     * @param categories number of categories
     * @param vocabulary vocabulary size
     * @return the typical ids of each category, in the category's order
     */
    private int[][] typicalIdsSpread(int categories, int vocabulary) {
        int[] slots = shuffledRange(vocabulary / SOFT_K);
        int[][] rtv = new int[categories][TYPICAL_IDS];
        for (int c = 0; c < categories; c++) {
            for (int i = 0; i < TYPICAL_IDS; i++) {
                rtv[c][i] = slots[c * TYPICAL_IDS + i] * SOFT_K + random.nextInt(4);
            }
        }
        return rtv;
    }

    /**
     * @param n number of values
     * @return 0..n-1 in random order
     */
    private int[] shuffledRange(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = values[i];
            values[i] = values[j];
            values[j] = swap;
        }
        return values;
    }

    /**
     * Draws a hard word around a category's pattern: with probability
     * {@link #TYPICAL_PROBABILITY} the pattern's id at the position (sometimes one step off),
     * otherwise a random id, half of the time one a few steps above a typical id.
     * @param pattern the category's typical ids in order
     * @param position position in the pattern (taken cyclically)
     * @param vocabulary vocabulary size
     * @return the cluster id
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

    /**
     * Makes a multi-overlay word: overlay 0 is the hard word, each further overlay is a fixed
     * function of it or, with probability {@link #RANDOM_OVERLAY_PROBABILITY}, a random id.
     * @param hardId the hard word's cluster id
     * @param vocabulary vocabulary size
     * @return the text form of the word
     */
    private String overlayWord(int hardId, int vocabulary) {
        StringBuilder rtv = new StringBuilder().append(hardId);
        for (int k = 1; k < OVERLAYS; k++) {
            int id = random.nextDouble() < RANDOM_OVERLAY_PROBABILITY
                ? random.nextInt(vocabulary)
                : (hardId * OVERLAY_MULTIPLIERS[k] + OVERLAY_ADDENDS[k]) % vocabulary;
            rtv.append(',').append(id);
        }
        return rtv.toString();
    }

    /**
     * Makes a soft-assigned word: {@link #SOFT_K} clusters near the hard one (the hard one
     * first, then the following ids with wrap-around, a little shuffled), with strictly
     * ascending distances below {@link #SOFT_D}, the first one small.
     * @param hardId the hard word's cluster id
     * @param vocabulary vocabulary size
     * @return the text form of the word
     */
    private String softWord(int hardId, int vocabulary) {
        int[] offsets = new int[SOFT_K];
        for (int i = 0; i < SOFT_K; i++) {
            offsets[i] = i;
        }
        for (int swaps = 0; swaps < 4; swaps++) {
            int i = 1 + random.nextInt(SOFT_K - 2);
            int swap = offsets[i];
            offsets[i] = offsets[i + 1];
            offsets[i + 1] = swap;
        }
        // distances in hundredths: the first 5..60, the last at most 390
        int[] hundredths = new int[SOFT_K];
        hundredths[0] = 5 + random.nextInt(56);
        double[] steps = new double[SOFT_K];
        double stepSum = 0;
        for (int i = 1; i < SOFT_K; i++) {
            steps[i] = 0.2 + random.nextDouble();
            stepSum += steps[i];
        }
        int last = 250 + random.nextInt(141);
        int span = Math.max(last - hundredths[0], SOFT_K);
        double cumulative = 0;
        for (int i = 1; i < SOFT_K; i++) {
            cumulative += steps[i];
            int value = hundredths[0] + (int) Math.round(span * cumulative / stepSum);
            hundredths[i] = Math.max(value, hundredths[i - 1] + 1);
        }
        if (hundredths[SOFT_K - 1] >= SOFT_D * 100) {
            throw new IllegalStateException("soft distance out of range");
        }
        StringBuilder rtv = new StringBuilder();
        for (int i = 0; i < SOFT_K; i++) {
            if (i > 0) {
                rtv.append(',');
            }
            rtv.append(Math.floorMod(hardId + offsets[i], vocabulary)).append(':');
            appendFixed2(rtv, hundredths[i] / 100.0);
        }
        return rtv.toString();
    }

    /**
     * @param ids cluster ids
     * @return their text forms as hard words
     */
    private static String[] hardWords(int[] ids) {
        String[] rtv = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rtv[i] = Integer.toString(ids[i]);
        }
        return rtv;
    }

    // ---------------------------------------------------------------- poses

    /**
     * Animates a skeleton: frame f follows frameMotions[f], the whole body drifts slowly, and
     * every coordinate gets a little noise.
     * @param skeleton the skeleton
     * @param frameMotions the motion of each frame
     * @param fps frames per second
     * @return the text form of each frame's pose
     */
    private String[] animate(Skeleton skeleton, Motion[] frameMotions, double fps) {
        double rootX = random.nextGaussian() * START_SPREAD;
        double rootZ = random.nextGaussian() * START_SPREAD;
        double driftX = random.nextGaussian() * DRIFT_SPEED;
        double driftZ = random.nextGaussian() * DRIFT_SPEED;
        String[] rtv = new String[frameMotions.length];
        StringBuilder line = new StringBuilder();
        for (int f = 0; f < frameMotions.length; f++) {
            Motion motion = frameMotions[f];
            double[][] pose = skeleton.pose(motion, f / fps);
            rootX += driftX / fps;
            rootZ += (driftZ + motion.speed) / fps;
            line.setLength(0);
            for (int j = 0; j < pose.length; j++) {
                if (j > 0) {
                    line.append(';');
                }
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

    // ---------------------------------------------------------------- writing

    /**
     * Appends a number with two decimals, independently of the locale.
     * @param sb where to append
     * @param value the number
     */
    private static void appendFixed2(StringBuilder sb, double value) {
        long hundredths = Math.round(value * 100);
        if (hundredths < 0) {
            sb.append('-');
            hundredths = -hundredths;
        }
        sb.append(hundredths / 100).append('.');
        long fraction = hundredths % 100;
        if (fraction < 10) {
            sb.append('0');
        }
        sb.append(fraction);
    }

    /**
     * Appends a mocap sequence record.
     * @param sb where to append
     * @param locator the record's locator
     * @param poses the text forms of the poses
     * @param jointCount number of joints of a pose
     */
    private static void appendMocapRecord(StringBuilder sb, String locator, String[] poses, int jointCount) {
        sb.append(KEY_PREFIX).append(locator).append('\n');
        sb.append(poses.length).append(';').append(jointCount).append('\n');
        for (String pose : poses) {
            sb.append(pose).append('\n');
        }
    }

    /**
     * Appends a motion-word sequence record made of words from..from+count-1.
     * @param sb where to append
     * @param locator the record's locator
     * @param words the text forms of the words
     * @param from index of the first word
     * @param count number of words
     */
    private static void appendWordRecord(StringBuilder sb, String locator, String[] words, int from, int count) {
        sb.append(KEY_PREFIX).append(locator).append('\n');
        for (int i = from; i < from + count; i++) {
            if (i > from) {
                sb.append(';');
            }
            sb.append(words[i]);
        }
        sb.append('\n');
    }

    /**
     * Appends "id TAB description" lines.
     * @param sb where to append
     * @param ids category ids
     * @param names their descriptions
     */
    private static void appendDescriptions(StringBuilder sb, int[] ids, String[] names) {
        for (int i = 0; i < ids.length; i++) {
            sb.append(ids[i]).append('\t').append(names[i]).append('\n');
        }
    }

    /**
     * Writes a file under the output directory, creating its directories.
     * @param relativePath path relative to the output directory
     * @param content the file's content
     * @param records number of records or lines, for the report
     */
    private void write(String relativePath, String content, int records) throws IOException {
        Path path = outputDirectory.resolve(relativePath);
        Files.createDirectories(path.getParent());
        Files.write(path, content.getBytes(StandardCharsets.US_ASCII));
        System.out.println("wrote " + records + " records to " + relativePath);
    }

    // ---------------------------------------------------------------- helper types

    /**
     * Parameters of a periodic whole-body motion; angles are kept in radians.
     */
    private static final class Motion {
        final double frequency;
        final double armForward;
        final double armSwing;
        final double armPhase;
        final double armRaise;
        final double armRaiseOscillation;
        final double elbowBend;
        final double elbowOscillation;
        final double legSwing;
        final double legPhase;
        final double kneeBend;
        final double torsoBend;
        final double bob;
        final double speed;
        final double phase;

        private Motion(double frequency, double armForward, double armSwing, double armPhase, double armRaise,
                double armRaiseOscillation, double elbowBend, double elbowOscillation, double legSwing,
                double legPhase, double kneeBend, double torsoBend, double bob, double speed, double phase) {
            this.frequency = frequency;
            this.armForward = armForward;
            this.armSwing = armSwing;
            this.armPhase = armPhase;
            this.armRaise = armRaise;
            this.armRaiseOscillation = armRaiseOscillation;
            this.elbowBend = elbowBend;
            this.elbowOscillation = elbowOscillation;
            this.legSwing = legSwing;
            this.legPhase = legPhase;
            this.kneeBend = kneeBend;
            this.torsoBend = torsoBend;
            this.bob = bob;
            this.speed = speed;
            this.phase = phase;
        }

        /**
         * @param random source of randomness
         * @return this motion with amplitudes and frequency a little changed and a random phase
         */
        Motion vary(Random random) {
            return new Motion(frequency * jitter(random, 0.05), armForward * jitter(random, 0.08),
                armSwing * jitter(random, 0.08), armPhase, armRaise * jitter(random, 0.08),
                armRaiseOscillation * jitter(random, 0.08), elbowBend * jitter(random, 0.08),
                elbowOscillation * jitter(random, 0.08), legSwing * jitter(random, 0.08), legPhase,
                kneeBend * jitter(random, 0.08), torsoBend * jitter(random, 0.08), bob * jitter(random, 0.08),
                speed * jitter(random, 0.08), random.nextDouble() * 2 * Math.PI);
        }

        private static double jitter(Random random, double deviation) {
            return 1 + random.nextGaussian() * deviation;
        }
    }

    /**
     * A skeleton: its standing pose and the joint chains that a motion rotates.
     */
    private static final class Skeleton {
        final double[][] base;
        final int leftShoulder;
        final int[] leftArm;
        final int leftElbow;
        final int[] leftForearm;
        final int rightShoulder;
        final int[] rightArm;
        final int rightElbow;
        final int[] rightForearm;
        final int leftHip;
        final int[] leftLeg;
        final int leftKnee;
        final int[] leftShin;
        final int rightHip;
        final int[] rightLeg;
        final int rightKnee;
        final int[] rightShin;
        final int torsoPivot;
        final int[] upperBody;

        Skeleton(double[][] base, int leftShoulder, int[] leftArm, int leftElbow, int[] leftForearm,
                int rightShoulder, int[] rightArm, int rightElbow, int[] rightForearm,
                int leftHip, int[] leftLeg, int leftKnee, int[] leftShin,
                int rightHip, int[] rightLeg, int rightKnee, int[] rightShin,
                int torsoPivot, int[] upperBody) {
            this.base = base;
            this.leftShoulder = leftShoulder;
            this.leftArm = leftArm;
            this.leftElbow = leftElbow;
            this.leftForearm = leftForearm;
            this.rightShoulder = rightShoulder;
            this.rightArm = rightArm;
            this.rightElbow = rightElbow;
            this.rightForearm = rightForearm;
            this.leftHip = leftHip;
            this.leftLeg = leftLeg;
            this.leftKnee = leftKnee;
            this.leftShin = leftShin;
            this.rightHip = rightHip;
            this.rightLeg = rightLeg;
            this.rightKnee = rightKnee;
            this.rightShin = rightShin;
            this.torsoPivot = torsoPivot;
            this.upperBody = upperBody;
        }

        int jointCount() {
            return base.length;
        }

        /**
         * @param m the motion
         * @param t time in seconds
         * @return joint coordinates of the pose at time t, relative to the body's position
         */
        double[][] pose(Motion m, double t) {
            double[][] p = new double[base.length][];
            for (int j = 0; j < base.length; j++) {
                p[j] = base[j].clone();
            }
            double w = 2 * Math.PI * m.frequency * t + m.phase;
            double half = Math.PI / 2;
            // distal joints first, in the standing pose's frame, then the chains that carry them
            rotateX(p, leftForearm, leftElbow, -(m.elbowBend + m.elbowOscillation * 0.5 * (1 + StrictMath.sin(w))));
            rotateX(p, rightForearm, rightElbow, -(m.elbowBend + m.elbowOscillation * 0.5 * (1 + StrictMath.sin(w + m.armPhase))));
            rotateZ(p, leftArm, leftShoulder, m.armRaise + m.armRaiseOscillation * StrictMath.sin(w + half));
            rotateZ(p, rightArm, rightShoulder, -(m.armRaise + m.armRaiseOscillation * StrictMath.sin(w + half + m.armPhase)));
            rotateX(p, leftArm, leftShoulder, -(m.armForward + m.armSwing * StrictMath.sin(w)));
            rotateX(p, rightArm, rightShoulder, -(m.armForward + m.armSwing * StrictMath.sin(w + m.armPhase)));
            rotateX(p, leftShin, leftKnee, m.kneeBend * 0.5 * (1 + StrictMath.sin(w + half)));
            rotateX(p, rightShin, rightKnee, m.kneeBend * 0.5 * (1 + StrictMath.sin(w + half + m.legPhase)));
            rotateX(p, leftLeg, leftHip, -m.legSwing * StrictMath.sin(w + Math.PI));
            rotateX(p, rightLeg, rightHip, -m.legSwing * StrictMath.sin(w + Math.PI + m.legPhase));
            rotateX(p, upperBody, torsoPivot, m.torsoBend * 0.5 * (1 + StrictMath.sin(w)));
            double bob = m.bob * StrictMath.sin(2 * w);
            for (double[] joint : p) {
                joint[1] += bob;
            }
            return p;
        }

        /** Rotates the joints about the x axis (in the y-z plane) around the pivot joint. */
        private static void rotateX(double[][] p, int[] joints, int pivot, double angle) {
            double cos = StrictMath.cos(angle);
            double sin = StrictMath.sin(angle);
            double py = p[pivot][1];
            double pz = p[pivot][2];
            for (int j : joints) {
                double y = p[j][1] - py;
                double z = p[j][2] - pz;
                p[j][1] = py + y * cos - z * sin;
                p[j][2] = pz + y * sin + z * cos;
            }
        }

        /** Rotates the joints about the z axis (in the x-y plane) around the pivot joint. */
        private static void rotateZ(double[][] p, int[] joints, int pivot, double angle) {
            double cos = StrictMath.cos(angle);
            double sin = StrictMath.sin(angle);
            double px = p[pivot][0];
            double py = p[pivot][1];
            for (int j : joints) {
                double x = p[j][0] - px;
                double y = p[j][1] - py;
                p[j][0] = px + x * cos - y * sin;
                p[j][1] = py + x * sin + y * cos;
            }
        }
    }

}
