/*
 * Builds the table that links Bazel event-type enum constants to the serializer objects for their
 * event data. The constructor hands BazelEventType.class to the superclass, and the superclass
 * supplies the callback that registerSerializers feeds. Every line of registerSerializers makes
 * one callback.accept call that pairs one constant with a freshly built serializer. Versioned
 * constants get separate entries, so BZL_PROFILE_1_0, BZL_PROFILE_1_1 and BZL_PROFILE_2_0 are all
 * passed to the callback side by side.
 */
package com.torronix.scan.agent.serialization.scan.serializer.kryo;

import com.torronix.obfuscation.Keep;
import com.torronix.scan.agent.serialization.scan.event.BazelEventType;
import com.torronix.scan.agent.serialization.scan.serializer.EventDataSerializer;

import java.util.function.BiConsumer;

@Keep
public final class KryoEventDataSerializerRegistryBazel extends KryoEventDataSerializerRegistry<BazelEventType> {

    /**
     * Passes the enum's Class token to the superclass, because generic type arguments are erased
     * at run time and the BazelEventType parameter alone cannot supply that object.
     */
    public KryoEventDataSerializerRegistryBazel() {
        super(BazelEventType.class);
    }

    /**
     * The callback's value type is EventDataSerializer<?>, so the compiler does not check that a
     * serializer fits the data of the constant it is paired with, and only the line that writes
     * each pairing keeps it correct. Every call uses new, so calling this method a second time
     * creates a second set of serializer instances.
     */
    @Override
    protected void registerSerializers(BiConsumer<BazelEventType, EventDataSerializer<?>> callback) {
        // Adding a Bazel event type or version takes one more accept call here with its constant
        // and serializer; a constant left out of this list is never passed to the callback by this
        // method.
        callback.accept(BazelEventType.BZL_ABORTED_1_0, new BazelAbortedSerializer());
        callback.accept(BazelEventType.BZL_ACTION_FINISHED_1_0, new BazelActionFinishedSerializer());
        callback.accept(BazelEventType.BZL_ACTION_STARTED_1_0, new BazelActionStartedSerializer());
        callback.accept(BazelEventType.BZL_BUILD_FINISHED_1_0, new BazelBuildFinishedSerializer());
        callback.accept(BazelEventType.BZL_BUILD_PHASE_STARTED_1_0, new BazelBuildPhaseStartedSerializer());
        callback.accept(BazelEventType.BZL_BUILD_STARTED_1_0, new BazelBuildStartedSerializer());
        callback.accept(BazelEventType.BZL_PATTERN_EXPANDED_1_0, new BazelPatternExpandedSerializer());
        callback.accept(BazelEventType.BZL_CONFIGURATION_1_0, new BazelConfigurationSerializer());
        callback.accept(BazelEventType.BZL_CRITICAL_PATH_1_0, new BazelCriticalPathSerializer());
        callback.accept(BazelEventType.BZL_ACTION_EXECUTED_1_0, new BazelActionExecutedSerializer());
        callback.accept(BazelEventType.BZL_FAILURE_DETAILS_1_0, new BazelFailureDetailsSerializer());
        callback.accept(BazelEventType.BZL_PROGRESS_LOGGING_1_0, new BazelProgressLoggingSerializer());
        callback.accept(BazelEventType.BZL_STRUCTURED_COMMAND_LINE_SECTION_CHUNK_1_0, new BazelStructuredCommandLineSectionChunkSerializer());
        callback.accept(BazelEventType.BZL_STRUCTURED_COMMAND_LINE_SECTION_OPTION_1_0, new BazelStructuredCommandLineSectionOptionSerializer());
        callback.accept(BazelEventType.BZL_STRUCTURED_COMMAND_LINE_SECTION_1_0, new BazelStructuredCommandLineSectionSerializer());
        callback.accept(BazelEventType.BZL_STRUCTURED_COMMAND_LINE_1_0, new BazelStructuredCommandLineSerializer());
        callback.accept(BazelEventType.BZL_TARGET_COMPLETED_1_0, new BazelTargetCompletedSerializer());
        callback.accept(BazelEventType.BZL_TARGET_CONFIGURED_1_0, new BazelTargetConfiguredSerializer());
        callback.accept(BazelEventType.BZL_NAMED_SET_OF_FILES_1_0, new BazelNamedSetOfFilesSerializer());
        callback.accept(BazelEventType.BZL_FILE_PATH_PREFIX_1_0, new BazelFilePathPrefixSerializer());
        callback.accept(BazelEventType.BZL_BUILD_METADATA_ITEM_1_0, new BazelBuildMetadataItemSerializer());
        callback.accept(BazelEventType.BZL_TEST_FAILURE_1_0, new BazelTestFailureSerializer());
        callback.accept(BazelEventType.BZL_TARGET_1_0, new BazelTargetSerializer());
        callback.accept(BazelEventType.BZL_WORKSPACE_STATUS_ITEM_1_0, new BazelWorkspaceStatusItemSerializer());
        callback.accept(BazelEventType.BZL_TEST_STARTED_1_0, new BazelTestStartedSerializer());
        callback.accept(BazelEventType.BZL_TEST_FINISHED_1_0, new BazelTestFinishedSerializer());
        callback.accept(BazelEventType.BZL_TEST_ATTEMPT_STARTED_1_0, new BazelTestAttemptStartedSerializer());
        callback.accept(BazelEventType.BZL_TEST_ATTEMPT_FINISHED_1_0, new BazelTestAttemptFinishedSerializer());
        callback.accept(BazelEventType.BZL_OUTPUT_DOWNLOAD_STARTED_1_0, new BazelOutputDownloadStartedSerializer());
        callback.accept(BazelEventType.BZL_OUTPUT_DOWNLOAD_FINISHED_1_0, new BazelOutputDownloadFinishedSerializer());
        callback.accept(BazelEventType.BZL_TEST_TARGET_FINISHED_1_0, new BazelTestTargetFinishedSerializer());
        callback.accept(BazelEventType.BZL_PROFILE_1_0, new BazelProfileSerializer());
        // Build finished 1_1 uses its own serializer class, separate from the one for 1_0, so both
        // versions are passed to the callback as distinct keys.
        callback.accept(BazelEventType.BZL_BUILD_FINISHED_1_1, new BazelBuildFinished11Serializer());
        callback.accept(BazelEventType.BZL_TEST_ATTEMPT_FINISHED_1_1, new BazelTestAttemptFinished11Serializer());
        callback.accept(BazelEventType.BZL_PROFILE_1_1, new BazelProfile11Serializer());
        // Test attempt finished has three entries, 1_0, 1_1 and 1_2, each with its own serializer
        // class, so changing one version's serializer leaves the other two untouched.
        callback.accept(BazelEventType.BZL_TEST_ATTEMPT_FINISHED_1_2, new BazelTestAttemptFinished12Serializer());
        callback.accept(BazelEventType.BZL_TARGET_COMPLETED_1_1, new BazelTargetCompleted11Serializer());
        callback.accept(BazelEventType.BZL_RUNNER_COUNT_1_0, new BazelRunnerCountSerializer());
        callback.accept(BazelEventType.BZL_ACTION_CACHE_STATISTICS_1_0, new BazelActionCacheStatisticsSerializer());
        callback.accept(BazelEventType.BZL_ACTION_SUMMARY_1_0, new BazelActionSummarySerializer());
        // The 2_0 profile event is keyed apart from 1_0 and 1_1; the class names carry version
        // digits for 1_1 and 2_0 but none for 1_0.
        callback.accept(BazelEventType.BZL_PROFILE_2_0, new BazelProfile20Serializer());
        callback.accept(BazelEventType.BZL_BUILD_STARTED_1_1, new BazelBuildStarted11Serializer());
    }

}
