/*
 * Fills a registry by pairing Maven event-type enum constants with newly created serializer
 * objects for their event data. The constructor gives the superclass MavenEventType.class, and the
 * superclass passes in the callback that registerSerializers calls once for each listed pair;
 * storage and lookup happen there. Constants carry a version suffix, and every listed version is
 * its own key. For example, MVN_TEST_STARTED is passed five times, as 1_0, 1_1, 1_2, 1_3 and 1_4,
 * each with a separate serializer class.
 */
package com.torronix.scan.agent.serialization.scan.serializer.kryo;

import com.torronix.obfuscation.Keep;
import com.torronix.scan.agent.serialization.scan.event.MavenEventType;
import com.torronix.scan.agent.serialization.scan.serializer.EventDataSerializer;

import java.util.function.BiConsumer;

/**
 * Declared final, so registerSerializers below is the last override and no subclass can change the
 * set of Maven pairings.
 */
@Keep
public final class KryoEventDataSerializerRegistryMaven extends KryoEventDataSerializerRegistry<MavenEventType> {

    /**
     * The Class argument gives the superclass the key enum at run time, which the MavenEventType
     * type argument cannot do on its own because of erasure.
     */
    public KryoEventDataSerializerRegistryMaven() {
        super(MavenEventType.class);
    }

    /**
     * Values are typed EventDataSerializer<?>, so nothing at compile time ties a serializer to its
     * constant's data, and a mismatched pair here would still compile. Because every call uses
     * new, calling this method again yields fresh serializer instances rather than reusing earlier
     * ones.
     */
    @Override
    protected void registerSerializers(BiConsumer<MavenEventType, EventDataSerializer<?>> callback) {
        // Adding a Maven event type, or a new version of one, takes one more accept call in this
        // method with the new constant and its serializer; a constant missing from the list is
        // never passed to the callback here.
        callback.accept(MavenEventType.MVN_BASIC_MEMORY_STATS_1_0, new MavenBasicMemoryStatsSerializer());
        callback.accept(MavenEventType.MVN_BUILD_AGENT_1_0, new MavenBuildAgentSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_CONFIGURATION_1_0, new MavenBuildCacheConfigurationSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_PACK_FINISHED_1_0, new MavenBuildCachePackFinishedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_PACK_STARTED_1_0, new MavenBuildCachePackStartedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_LOAD_FINISHED_1_0, new MavenBuildCacheRemoteLoadFinishedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_LOAD_STARTED_1_0, new MavenBuildCacheRemoteLoadStartedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_0, new MavenBuildCacheRemoteStoreFinishedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_STORE_STARTED_1_0, new MavenBuildCacheRemoteStoreStartedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_UNPACK_FINISHED_1_0, new MavenBuildCacheUnpackFinishedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_UNPACK_STARTED_1_0, new MavenBuildCacheUnpackStartedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_FINISHED_1_0, new MavenBuildFinishedSerializer());
        // Build modes 1_0 is the first of four build-modes entries. Versions 1_1, 1_2 and 1_3
        // appear further down with their own serializer classes, and all four are passed to the
        // callback in the same call of this method.
        callback.accept(MavenEventType.MVN_BUILD_MODES_1_0, new MavenBuildModesSerializer());
        callback.accept(MavenEventType.MVN_BUILD_REQUESTED_GOALS_1_0, new MavenBuildRequestedGoalsSerializer());
        callback.accept(MavenEventType.MVN_BUILD_STARTED_1_0, new MavenBuildStartedSerializer());
        callback.accept(MavenEventType.MVN_ENCODING_1_0, new MavenEncodingSerializer());
        callback.accept(MavenEventType.MVN_EXCEPTION_DATA_1_0, new MavenExceptionDataSerializer());
        callback.accept(MavenEventType.MVN_EXECUTION_FINISHED_1_0, new MavenExecutionFinishedSerializer());
        callback.accept(MavenEventType.MVN_EXECUTION_STARTED_1_0, new MavenExecutionStartedSerializer());
        callback.accept(MavenEventType.MVN_FILE_REF_ROOTS_1_0, new MavenFileRefRootsSerializer());
        callback.accept(MavenEventType.MVN_GOAL_EXECUTION_FINISHED_1_0, new MavenGoalExecutionFinishedSerializer());
        callback.accept(MavenEventType.MVN_GOAL_EXECUTION_STARTED_1_0, new MavenGoalExecutionStartedSerializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FINGERPRINTING_FINISHED_1_0, new MavenGoalInputsFingerprintingFinishedSerializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FINGERPRINTING_STARTED_1_0, new MavenGoalInputsFingerprintingStartedSerializer());
        callback.accept(MavenEventType.MVN_HARDWARE_1_0, new MavenHardwareSerializer());
        callback.accept(MavenEventType.MVN_JVM_1_0, new MavenJvmSerializer());
        callback.accept(MavenEventType.MVN_LOCALITY_1_0, new MavenLocalitySerializer());
        callback.accept(MavenEventType.MVN_OS_1_0, new MavenOsSerializer());
        callback.accept(MavenEventType.MVN_PLUGIN_APPLICATION_1_0, new MavenPluginApplicationSerializer());
        callback.accept(MavenEventType.MVN_PLUGIN_1_0, new MavenPluginSerializer());
        callback.accept(MavenEventType.MVN_PROJECT_FINISHED_1_0, new MavenProjectFinishedSerializer());
        callback.accept(MavenEventType.MVN_PROJECT_STARTED_1_0, new MavenProjectStartedSerializer());
        callback.accept(MavenEventType.MVN_PROJECT_STRUCTURE_1_0, new MavenProjectStructureSerializer());
        callback.accept(MavenEventType.MVN_SCOPE_IDS_1_0, new MavenScopeIdsSerializer());
        callback.accept(MavenEventType.MVN_SETTINGS_FINISHED_1_0, new MavenSettingsFinishedSerializer());
        callback.accept(MavenEventType.MVN_SETTINGS_STARTED_1_0, new MavenSettingsStartedSerializer());
        callback.accept(MavenEventType.MVN_TOOLCHAINS_FINISHED_1_0, new MavenToolchainsFinishedSerializer());
        callback.accept(MavenEventType.MVN_TOOLCHAINS_STARTED_1_0, new MavenToolchainsStartedSerializer());
        callback.accept(MavenEventType.MVN_USER_LINK_1_0, new MavenUserLinkSerializer());
        callback.accept(MavenEventType.MVN_USER_NAMED_VALUE_1_0, new MavenUserNamedValueSerializer());
        callback.accept(MavenEventType.MVN_USER_TAG_1_0, new MavenUserTagSerializer());
        // The local build-cache load and store events get separate started and finished entries,
        // four in all, in the same started/finished pattern as pack, unpack and remote load and
        // store above.
        callback.accept(MavenEventType.MVN_BUILD_CACHE_LOCAL_LOAD_FINISHED_1_0, new MavenBuildCacheLocalLoadFinishedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_LOCAL_LOAD_STARTED_1_0, new MavenBuildCacheLocalLoadStartedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_LOCAL_STORE_FINISHED_1_0, new MavenBuildCacheLocalStoreFinishedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_LOCAL_STORE_STARTED_1_0, new MavenBuildCacheLocalStoreStartedSerializer());
        // Goal execution finished 1_1 is a separate key from 1_0 above and 1_2 further down, so
        // all three serializer classes are passed to the callback and none takes another's place.
        callback.accept(MavenEventType.MVN_GOAL_EXECUTION_FINISHED_1_1, new MavenGoalExecutionFinished11Serializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FILE_FINGERPRINT_SETTING_1_0, new MavenGoalInputsFileFingerprintSettingSerializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FILE_PROPERTY_ROOT_1_0, new MavenGoalInputsFilePropertyRootSerializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FILE_PROPERTY_1_0, new MavenGoalInputsFilePropertySerializer());
        // Fingerprinting finished is passed to the callback in three versions: 1_0 above, 1_1 here
        // and 2_0 further down.
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FINGERPRINTING_FINISHED_1_1, new MavenGoalInputsFingerprintingFinished11Serializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_IMPLEMENTATION_1_0, new MavenGoalInputsImplementationSerializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_PROPERTY_NAMES_1_0, new MavenGoalInputsPropertyNamesSerializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_VALUE_PROPERTIES_1_0, new MavenGoalInputsValuePropertiesSerializer());
        callback.accept(MavenEventType.MVN_OUTPUT_STYLED_TEXT_1_0, new MavenOutputStyledTextSerializer());
        callback.accept(MavenEventType.MVN_SCOPE_IDS_1_1, new MavenScopeIds11Serializer());
        callback.accept(MavenEventType.MVN_TEST_CAPTURE_SETTING_1_0, new MavenTestCaptureSettingSerializer());
        callback.accept(MavenEventType.MVN_TEST_FINISHED_1_0, new MavenTestFinishedSerializer());
        callback.accept(MavenEventType.MVN_TEST_STARTED_1_0, new MavenTestStartedSerializer());
        // Dependency resolution accounts for six keys in this method: data, finished and started
        // here, then download finished, download started and duration summary a few lines below.
        callback.accept(MavenEventType.MVN_DEPENDENCY_RESOLUTION_DATA_1_0, new MavenDependencyResolutionDataSerializer());
        callback.accept(MavenEventType.MVN_DEPENDENCY_RESOLUTION_FINISHED_1_0, new MavenDependencyResolutionFinishedSerializer());
        callback.accept(MavenEventType.MVN_DEPENDENCY_RESOLUTION_STARTED_1_0, new MavenDependencyResolutionStartedSerializer());
        callback.accept(MavenEventType.MVN_REPOSITORY_POLICY_1_0, new MavenRepositoryPolicySerializer());
        callback.accept(MavenEventType.MVN_REPOSITORY_1_0, new MavenRepositorySerializer());
        callback.accept(MavenEventType.MVN_BUILD_SCAN_UPLOAD_SETTINGS_1_0, new MavenBuildScanUploadSettingsSerializer());
        // Project structure appears in two versions, 1_0 and 1_1, each paired with its own
        // serializer class.
        callback.accept(MavenEventType.MVN_PROJECT_STRUCTURE_1_1, new MavenProjectStructure11Serializer());
        callback.accept(MavenEventType.MVN_DEPENDENCY_RESOLUTION_DOWNLOAD_FINISHED_1_0, new MavenDependencyResolutionDownloadFinishedSerializer());
        callback.accept(MavenEventType.MVN_DEPENDENCY_RESOLUTION_DOWNLOAD_STARTED_1_0, new MavenDependencyResolutionDownloadStartedSerializer());
        callback.accept(MavenEventType.MVN_DEPENDENCY_RESOLUTION_DURATION_SUMMARY_1_0, new MavenDependencyResolutionDurationSummarySerializer());
        callback.accept(MavenEventType.MVN_TEST_OUTPUT_1_0, new MavenTestOutputSerializer());
        callback.accept(MavenEventType.MVN_USER_CAPTURE_SETTINGS_1_0, new MavenUserCaptureSettingsSerializer());
        // The constant is version 1_1 of goal-inputs file property, but the serializer class name
        // ends in Batch rather than version digits. Class names here do not encode versions
        // uniformly, so match entries by the constant.
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FILE_PROPERTY_1_1, new MavenGoalInputsFilePropertyBatchSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_CONFIGURATION_1_1, new MavenBuildCacheConfiguration11Serializer());
        callback.accept(MavenEventType.MVN_BUILD_MODES_1_1, new MavenBuildModes11Serializer());
        callback.accept(MavenEventType.MVN_TASK_SELECTION_STARTED_1_0, new MavenTaskSelectionStartedSerializer());
        callback.accept(MavenEventType.MVN_TASK_SELECTION_FINISHED_1_0, new MavenTaskSelectionFinishedSerializer());
        callback.accept(MavenEventType.MVN_NOT_SELECTED_TEST_1_0, new MavenNotSelectedTestSerializer());
        callback.accept(MavenEventType.MVN_NOT_SELECTED_TEST_DURATION_ESTIMATE_1_0, new MavenNotSelectedTestDurationEstimateSerializer());
        // Test started 1_1 is the second of five test-started entries. Version 1_0 comes earlier,
        // and 1_2, 1_3 and 1_4 come below, each with its own serializer class.
        callback.accept(MavenEventType.MVN_TEST_STARTED_1_1, new MavenTestStarted11Serializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_CONFIGURATION_1_2, new MavenBuildCacheConfiguration12Serializer());
        callback.accept(MavenEventType.MVN_GOAL_EXECUTION_FINISHED_1_2, new MavenGoalExecutionFinished12Serializer());
        callback.accept(MavenEventType.MVN_EXTENSION_1_0, new MavenExtensionSerializer());
        callback.accept(MavenEventType.MVN_TEST_STARTED_1_2, new MavenTestStarted12Serializer());
        // Build cache configuration 1_3 is the fourth of five entries: 1_0, 1_1, 1_2, this one,
        // and 2_0 further down.
        callback.accept(MavenEventType.MVN_BUILD_CACHE_CONFIGURATION_1_3, new MavenBuildCacheConfiguration13Serializer());
        callback.accept(MavenEventType.MVN_TEST_STARTED_1_3, new MavenTestStarted13Serializer());
        callback.accept(MavenEventType.MVN_GOAL_INPUTS_FINGERPRINTING_FINISHED_2_0, new MavenGoalInputsFingerprintingFinished20Serializer());
        callback.accept(MavenEventType.MVN_BUILT_IN_CACHE_REPORT_1_0, new MavenBuiltInCacheReportSerializer());
        // Test executor assigned and released are listed as a pair, each at version 1_0 with its
        // own serializer.
        callback.accept(MavenEventType.MVN_TEST_EXECUTOR_ASSIGNED_1_0, new MavenTestExecutorAssignedSerializer());
        callback.accept(MavenEventType.MVN_TEST_EXECUTOR_RELEASED_1_0, new MavenTestExecutorReleasedSerializer());
        callback.accept(MavenEventType.MVN_TEST_GOAL_CONFIGURATION_1_0, new MavenTestGoalConfigurationSerializer());
        callback.accept(MavenEventType.MVN_TEST_INPUT_FILE_TRANSFER_BATCH_STARTED_1_0, new MavenTestInputFileTransferBatchStartedSerializer());
        callback.accept(MavenEventType.MVN_TEST_INPUT_FILE_TRANSFER_BATCH_FINISHED_1_0, new MavenTestInputFileTransferBatchFinishedSerializer());
        callback.accept(MavenEventType.MVN_TEST_OUTPUT_FILE_TRANSFER_BATCH_STARTED_1_0, new MavenTestOutputFileTransferBatchStartedSerializer());
        callback.accept(MavenEventType.MVN_TEST_OUTPUT_FILE_TRANSFER_BATCH_FINISHED_1_0, new MavenTestOutputFileTransferBatchFinishedSerializer());
        callback.accept(MavenEventType.MVN_TEST_DISCOVERY_STARTED_1_0, new MavenTestDiscoveryStartedSerializer());
        callback.accept(MavenEventType.MVN_TEST_DISCOVERY_FINISHED_1_0, new MavenTestDiscoveryFinishedSerializer());
        callback.accept(MavenEventType.MVN_TEST_DISTRIBUTION_CONFIGURATION_1_0, new MavenTestDistributionConfigurationSerializer());
        // Task selection started appears as 1_0 above and 1_1 here, while task selection finished
        // is listed only as 1_0.
        callback.accept(MavenEventType.MVN_TASK_SELECTION_STARTED_1_1, new MavenTaskSelectionStarted11Serializer());
        callback.accept(MavenEventType.MVN_REMOTE_TEST_EXECUTORS_REQUESTED_1_0, new MavenRemoteTestExecutorsRequestedSerializer());
        callback.accept(MavenEventType.MVN_TEST_STARTED_1_4, new MavenTestStarted14Serializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_1, new MavenBuildCacheRemoteStoreFinished11Serializer());
        callback.accept(MavenEventType.MVN_TEST_SELECTION_FINISHED_1_1, new MavenTestSelectionFinished11Serializer());
        callback.accept(MavenEventType.MVN_RESOURCE_USAGE_1_0, new MavenResourceUsageSerializer());
        callback.accept(MavenEventType.MVN_USER_CAPTURE_SETTINGS_1_1, new MavenUserCaptureSettings11Serializer());
        // Resource usage has a 1_0 entry and a 2_0 entry; a major version change gets a new key in
        // the same way a minor one does.
        callback.accept(MavenEventType.MVN_RESOURCE_USAGE_2_0, new MavenResourceUsage20Serializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_2, new MavenBuildCacheRemoteStoreFinished12Serializer());
        callback.accept(MavenEventType.MVN_BUILD_MODES_1_2, new MavenBuildModes12Serializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_CONFIGURATION_2_0, new MavenBuildCacheConfiguration20Serializer());
        callback.accept(MavenEventType.MVN_BUILD_AGENT_CHECK_IN_FINISHED_1_0, new MavenBuildAgentCheckInFinishedSerializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_LOAD_FINISHED_1_1, new MavenBuildCacheRemoteLoadFinished11Serializer());
        // Remote store finished ends up with four entries, 1_0, 1_1, 1_2 and 1_3, all passed to
        // the callback during a single call of this method.
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_STORE_FINISHED_1_3, new MavenBuildCacheRemoteStoreFinished13Serializer());
        callback.accept(MavenEventType.MVN_BUILD_CACHE_REMOTE_FALLBACK_1_0, new MavenBuildCacheRemoteFallbackSerializer());
        // The last call adds build modes 1_3, and the method returns once it completes, with no
        // further step after the list.
        callback.accept(MavenEventType.MVN_BUILD_MODES_1_3, new MavenBuildModes13Serializer());
    }

}
