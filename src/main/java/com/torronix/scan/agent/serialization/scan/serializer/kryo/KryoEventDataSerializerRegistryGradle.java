/*
 * Pairs each versioned event type of the EventType enum with a serializer object that encodes that
 * event's data, and hands the pairs one at a time to a callback. The class extends a generic
 * registry keyed by an enum and gives it the key type through its constructor. registerSerializers
 * is an override, so the superclass decides when it runs and what it does with each pair. Several
 * versions of one event, such as TASK_FINISHED_1_0 through TASK_FINISHED_1_8, are registered side
 * by side, each with its own serializer, so older versions stay covered as new ones are added.
 * Beyond what the superclass keeps, no state is held here.
 */
package com.torronix.scan.agent.serialization.scan.serializer.kryo;

import com.torronix.obfuscation.Keep;
import com.torronix.scan.agent.serialization.scan.event.EventType;
import com.torronix.scan.agent.serialization.scan.serializer.EventDataSerializer;

import java.util.function.BiConsumer;

/**
 * The class is final and has a public no-argument constructor, so the set of pairs can only be
 * changed by editing registerSerializers here, not by subclassing.
 */
@Keep
public final class KryoEventDataSerializerRegistryGradle extends KryoEventDataSerializerRegistry<EventType> {

    /**
     * Takes no arguments; the enum type is fixed, so a caller cannot build this registry over any
     * other key type.
     */
    public KryoEventDataSerializerRegistryGradle() {
        // Passing EventType.class gives the superclass the key type as a run-time object; the
        // EventType type argument in the extends clause is erased and cannot supply it by itself.
        super(EventType.class);
    }

    /**
     * Passes one (event type, serializer) pair per accept call, in the order written. A new
     * serializer instance is made for each pair every time this method runs, so two runs hand out
     * distinct objects. The wildcard in EventDataSerializer<?> lets serializers for unrelated data
     * types pass through one consumer. Nothing is stored here, so the result exists only in what
     * the callback does with each pair. A null callback fails with a NullPointerException at the
     * first accept.
     */
    @Override
    protected void registerSerializers(BiConsumer<EventType, EventDataSerializer<?>> callback) {
        // If a serializer constructor or the callback throws, the exception leaves the method at
        // that line; pairs before it have already been passed on and later pairs never are. To add
        // an event version, add a line that pairs the new constant with its serializer, following
        // the naming seen throughout: TASK_FINISHED_1_8 goes with TaskFinishedV1_8Serializer, and
        // CONFIGURATION_RESOLUTION_FINISHED_4_0 with
        // ConfigurationResolutionFinishedV4_0Serializer.
        callback.accept(EventType.ANDROID_PLUGIN_APPLIED_1_0, new AndroidPluginAppliedV1_0Serializer());
        // BASIC_MEMORY_STATS has a second version, 1_1, registered further down with its own
        // serializer; both stay in the list.
        callback.accept(EventType.BASIC_MEMORY_STATS_1_0, new BasicMemoryStatsV1_0Serializer());
        callback.accept(EventType.BUILD_AGENT_1_0, new BuildAgentV1_0Serializer());
        // BUILD_FINISHED_1_1 appears much later, and BUILD_STARTED stays at 1_0 in this method.
        // Start and finish events therefore carry separate version numbers.
        callback.accept(EventType.BUILD_FINISHED_1_0, new BuildFinishedV1_0Serializer());
        // BUILD_MODES goes on to 1_1 and 1_2 further down. Each version uses its own serializer
        // class rather than a shared one.
        callback.accept(EventType.BUILD_MODES_1_0, new BuildModesV1_0Serializer());
        callback.accept(EventType.BUILD_REQUESTED_TASKS_1_0, new BuildRequestedTasksV1_0Serializer());
        callback.accept(EventType.BUILD_STARTED_1_0, new BuildStartedV1_0Serializer());
        // Configuration resolution versions advance on separate tracks. FINISHED moves by major
        // number (1_0, 2_0, 3_0, 4_0), STARTED by minor number up to 1_4, and DATA up to 1_3 and
        // then 2_0. A started event's version says nothing about its finished partner's.
        callback.accept(EventType.CONFIGURATION_RESOLUTION_FINISHED_1_0, new ConfigurationResolutionFinishedV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_STARTED_1_0, new ConfigurationResolutionStartedV1_0Serializer());
        // DAEMON_STATE_1_1 is registered later with its own serializer; DAEMON_UNHEALTHY has only
        // 1_0 here.
        callback.accept(EventType.DAEMON_STATE_1_0, new DaemonStateV1_0Serializer());
        callback.accept(EventType.DAEMON_UNHEALTHY_1_0, new DaemonUnhealthyV1_0Serializer());
        callback.accept(EventType.GRADLE_LOADED_1_0, new GradleLoadedV1_0Serializer());
        callback.accept(EventType.HARDWARE_1_0, new HardwareV1_0Serializer());
        // JVM_ARGS_1_0 and JVM_1_0 are separate event types with separate serializers, not two
        // versions of one event.
        callback.accept(EventType.JVM_ARGS_1_0, new JvmArgsV1_0Serializer());
        callback.accept(EventType.JVM_1_0, new JvmV1_0Serializer());
        callback.accept(EventType.LOCALITY_1_0, new LocalityV1_0Serializer());
        callback.accept(EventType.OS_1_0, new OsV1_0Serializer());
        // OUTPUT_LOG_EVENT later gains 1_1 and 1_2, and OUTPUT_STYLED_TEXT_EVENT gains 1_1. Each
        // pair keeps its own version line.
        callback.accept(EventType.OUTPUT_LOG_EVENT_1_0, new OutputLogEventV1_0Serializer());
        callback.accept(EventType.OUTPUT_STYLED_TEXT_EVENT_1_0, new OutputStyledTextEventV1_0Serializer());
        callback.accept(EventType.PLUGIN_APPLIED_1_0, new PluginAppliedV1_0Serializer());
        callback.accept(EventType.PROJECT_EVALUATION_FINISHED_1_0, new ProjectEvaluationFinishedV1_0Serializer());
        callback.accept(EventType.PROJECT_EVALUATION_STARTED_1_0, new ProjectEvaluationStartedV1_0Serializer());
        callback.accept(EventType.PROJECT_STRUCTURE_1_0, new ProjectStructureV1_0Serializer());
        callback.accept(EventType.PROJECTS_EVALUATED_1_0, new ProjectsEvaluatedV1_0Serializer());
        callback.accept(EventType.PROJECTS_LOADED_1_0, new ProjectsLoadedV1_0Serializer());
        callback.accept(EventType.SETTINGS_EVALUATED_1_0, new SettingsEvaluatedV1_0Serializer());
        // Task events have the longest version runs here. TASK_FINISHED is registered from 1_0 to
        // 1_8 and TASK_STARTED from 1_0 to 1_6, with the steps spread across the whole method
        // rather than kept together.
        callback.accept(EventType.TASK_FINISHED_1_0, new TaskFinishedV1_0Serializer());
        callback.accept(EventType.TASK_STARTED_1_0, new TaskStartedV1_0Serializer());
        // TEST_FINISHED reaches 1_1 and TEST_STARTED reaches 1_3 further down. TEST_OUTPUT stays
        // at 1_0.
        callback.accept(EventType.TEST_FINISHED_1_0, new TestFinishedV1_0Serializer());
        callback.accept(EventType.TEST_OUTPUT_1_0, new TestOutputV1_0Serializer());
        callback.accept(EventType.TEST_STARTED_1_0, new TestStartedV1_0Serializer());
        // A line's position in the list does not follow its version. TASK_FINISHED_1_1 sits here,
        // between the 1_0 entries of other events, and later versions appear at scattered points
        // below.
        callback.accept(EventType.TASK_FINISHED_1_1, new TaskFinishedV1_1Serializer());
        // The USER_ group holds links, named values and tags. USER_CAPTURE_SETTINGS is a separate
        // event that is registered later.
        callback.accept(EventType.USER_LINK_1_0, new UserLinkV1_0Serializer());
        callback.accept(EventType.USER_NAMED_VALUE_1_0, new UserNamedValueV1_0Serializer());
        callback.accept(EventType.USER_TAG_1_0, new UserTagV1_0Serializer());
        callback.accept(EventType.BUILD_MODES_1_1, new BuildModesV1_1Serializer());
        // CONFIGURATION_RESOLUTION_DATA starts its own version track here. It reaches 1_3 and then
        // 2_0 further down, independent of the started and finished tracks.
        callback.accept(EventType.CONFIGURATION_RESOLUTION_DATA_1_0, new ConfigurationResolutionDataV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_FINISHED_2_0, new ConfigurationResolutionFinishedV2_0Serializer());
        callback.accept(EventType.TASK_FINISHED_1_2, new TaskFinishedV1_2Serializer());
        callback.accept(EventType.TASK_STARTED_1_1, new TaskStartedV1_1Serializer());
        callback.accept(EventType.TASK_STARTED_1_2, new TaskStartedV1_2Serializer());
        // NETWORK_DOWNLOAD_ACTIVITY_FINISHED runs from 1_0 to 1_3 and
        // NETWORK_DOWNLOAD_ACTIVITY_STARTED from 1_0 to 1_2. The 1_1 pair is added together a few
        // lines below.
        callback.accept(EventType.NETWORK_DOWNLOAD_ACTIVITY_FINISHED_1_0, new NetworkDownloadActivityFinishedV1_0Serializer());
        callback.accept(EventType.NETWORK_DOWNLOAD_ACTIVITY_STARTED_1_0, new NetworkDownloadActivityStartedV1_0Serializer());
        callback.accept(EventType.TASK_FINISHED_1_3, new TaskFinishedV1_3Serializer());
        callback.accept(EventType.BASIC_MEMORY_STATS_1_1, new BasicMemoryStatsV1_1Serializer());
        // BUILD_CACHE_CONFIGURATION_1_1 is registered later; both versions keep separate
        // serializers.
        callback.accept(EventType.BUILD_CACHE_CONFIGURATION_1_0, new BuildCacheConfigurationV1_0Serializer());
        callback.accept(EventType.NETWORK_DOWNLOAD_ACTIVITY_FINISHED_1_1, new NetworkDownloadActivityFinishedV1_1Serializer());
        callback.accept(EventType.NETWORK_DOWNLOAD_ACTIVITY_STARTED_1_1, new NetworkDownloadActivityStartedV1_1Serializer());
        callback.accept(EventType.RESOLVED_REQUESTED_TASKS_1_0, new ResolvedRequestedTasksV1_0Serializer());
        // SCOPE_IDS_1_0 and RESOLVED_REQUESTED_TASKS_1_0 each have a single version in this
        // method.
        callback.accept(EventType.SCOPE_IDS_1_0, new ScopeIdsV1_0Serializer());
        callback.accept(EventType.TASK_FINISHED_1_4, new TaskFinishedV1_4Serializer());
        callback.accept(EventType.TASK_INPUTS_SUMMARY_1_0, new TaskInputsSummaryV1_0Serializer());
        callback.accept(EventType.TASK_STARTED_1_3, new TaskStartedV1_3Serializer());
        // The build cache started events later jump to 2_0 for pack, unpack, remote load and
        // remote store. The matching finished events stay on 1_x, with remote store finished
        // reaching 1_4 and remote load finished reaching 1_2.
        callback.accept(EventType.BUILD_CACHE_PACK_FINISHED_1_0, new BuildCachePackFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_PACK_STARTED_1_0, new BuildCachePackStartedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_LOAD_FINISHED_1_0, new BuildCacheRemoteLoadFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_LOAD_STARTED_1_0, new BuildCacheRemoteLoadStartedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_STORE_FINISHED_1_0, new BuildCacheRemoteStoreFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_STORE_STARTED_1_0, new BuildCacheRemoteStoreStartedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_UNPACK_FINISHED_1_0, new BuildCacheUnpackFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_UNPACK_STARTED_1_0, new BuildCacheUnpackStartedV1_0Serializer());
        // FILE_REF_ROOTS_1_0 has only one version registered.
        callback.accept(EventType.FILE_REF_ROOTS_1_0, new FileRefRootsV1_0Serializer());
        callback.accept(EventType.PLUGIN_APPLICATION_FINISHED_1_0, new PluginApplicationFinishedV1_0Serializer());
        callback.accept(EventType.PLUGIN_APPLICATION_STARTED_1_0, new PluginApplicationStartedV1_0Serializer());
        // PROJECT_STRUCTURE grows from 1_0 to 1_1 here and to 1_2 a few lines below.
        callback.accept(EventType.PROJECT_STRUCTURE_1_1, new ProjectStructureV1_1Serializer());
        callback.accept(EventType.SCRIPT_APPLICATION_FINISHED_1_0, new ScriptApplicationFinishedV1_0Serializer());
        callback.accept(EventType.SCRIPT_APPLICATION_STARTED_1_0, new ScriptApplicationStartedV1_0Serializer());
        // TASK_GRAPH_CALCULATION has matching started and finished versions up to 1_1. After that,
        // FINISHED_1_2 and STARTED_1_2 are registered far apart.
        callback.accept(EventType.TASK_GRAPH_CALCULATION_FINISHED_1_0, new TaskGraphCalculationFinishedV1_0Serializer());
        callback.accept(EventType.TASK_GRAPH_CALCULATION_STARTED_1_0, new TaskGraphCalculationStartedV1_0Serializer());
        callback.accept(EventType.DAEMON_STATE_1_1, new DaemonStateV1_1Serializer());
        // ENCODING_1_0 is registered once and has no later version here.
        callback.accept(EventType.ENCODING_1_0, new EncodingV1_0Serializer());
        callback.accept(EventType.PROJECT_STRUCTURE_1_2, new ProjectStructureV1_2Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_STARTED_1_1, new ConfigurationResolutionStartedV1_1Serializer());
        callback.accept(EventType.PROJECT_EVALUATION_FINISHED_1_1, new ProjectEvaluationFinishedV1_1Serializer());
        callback.accept(EventType.PROJECT_EVALUATION_STARTED_1_1, new ProjectEvaluationStartedV1_1Serializer());
        callback.accept(EventType.TASK_STARTED_1_4, new TaskStartedV1_4Serializer());
        callback.accept(EventType.TASK_FINISHED_1_5, new TaskFinishedV1_5Serializer());
        callback.accept(EventType.TASK_GRAPH_CALCULATION_FINISHED_1_1, new TaskGraphCalculationFinishedV1_1Serializer());
        callback.accept(EventType.TASK_GRAPH_CALCULATION_STARTED_1_1, new TaskGraphCalculationStartedV1_1Serializer());
        // The evaluate-settings, load-build and load-projects events come as started and finished
        // pairs. LOAD_BUILD_STARTED and EVALUATE_SETTINGS_STARTED later reach 1_1, while their
        // finished partners stay at 1_0.
        callback.accept(EventType.EVALUATE_SETTINGS_FINISHED_1_0, new EvaluateSettingsFinishedV1_0Serializer());
        callback.accept(EventType.EVALUATE_SETTINGS_STARTED_1_0, new EvaluateSettingsStartedV1_0Serializer());
        callback.accept(EventType.LOAD_BUILD_FINISHED_1_0, new LoadBuildFinishedV1_0Serializer());
        callback.accept(EventType.LOAD_BUILD_STARTED_1_0, new LoadBuildStartedV1_0Serializer());
        callback.accept(EventType.LOAD_PROJECTS_FINISHED_1_0, new LoadProjectsFinishedV1_0Serializer());
        callback.accept(EventType.LOAD_PROJECTS_STARTED_1_0, new LoadProjectsStartedV1_0Serializer());
        callback.accept(EventType.OUTPUT_LOG_EVENT_1_1, new OutputLogEventV1_1Serializer());
        callback.accept(EventType.OUTPUT_STYLED_TEXT_EVENT_1_1, new OutputStyledTextEventV1_1Serializer());
        callback.accept(EventType.BUILD_CACHE_PACK_FINISHED_1_1, new BuildCachePackFinishedV1_1Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_LOAD_FINISHED_1_1, new BuildCacheRemoteLoadFinishedV1_1Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_STORE_FINISHED_1_1, new BuildCacheRemoteStoreFinishedV1_1Serializer());
        callback.accept(EventType.BUILD_CACHE_UNPACK_FINISHED_1_1, new BuildCacheUnpackFinishedV1_1Serializer());
        callback.accept(EventType.BUILD_FINISHED_1_1, new BuildFinishedV1_1Serializer());
        // BUILD_SRC_BUILD_STARTED reaches 1_1 near the end of the method; BUILD_SRC_BUILD_FINISHED
        // stays at 1_0.
        callback.accept(EventType.BUILD_SRC_BUILD_FINISHED_1_0, new BuildSrcBuildFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_SRC_BUILD_STARTED_1_0, new BuildSrcBuildStartedV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_DATA_1_1, new ConfigurationResolutionDataV1_1Serializer());
        // EXCEPTION_DATA_1_1 is registered later with its own serializer.
        callback.accept(EventType.EXCEPTION_DATA_1_0, new ExceptionDataV1_0Serializer());
        callback.accept(EventType.NETWORK_DOWNLOAD_ACTIVITY_FINISHED_1_2, new NetworkDownloadActivityFinishedV1_2Serializer());
        callback.accept(EventType.OUTPUT_LOG_EVENT_1_2, new OutputLogEventV1_2Serializer());
        // Each listener-execution event here has a started and a finished type at 1_0: after
        // evaluate, before evaluate, projects evaluated, projects loaded and task graph
        // when-ready.
        callback.accept(EventType.PROJECT_AFTER_EVALUATE_EXECUTION_FINISHED_1_0, new ProjectAfterEvaluateExecutionFinishedV1_0Serializer());
        callback.accept(EventType.PROJECT_AFTER_EVALUATE_EXECUTION_STARTED_1_0, new ProjectAfterEvaluateExecutionStartedV1_0Serializer());
        callback.accept(EventType.PROJECT_BEFORE_EVALUATE_EXECUTION_FINISHED_1_0, new ProjectBeforeEvaluateExecutionFinishedV1_0Serializer());
        callback.accept(EventType.PROJECT_BEFORE_EVALUATE_EXECUTION_STARTED_1_0, new ProjectBeforeEvaluateExecutionStartedV1_0Serializer());
        callback.accept(EventType.PROJECT_EVALUATION_FINISHED_1_2, new ProjectEvaluationFinishedV1_2Serializer());
        callback.accept(EventType.PROJECTS_EVALUATED_EXECUTION_FINISHED_1_0, new ProjectsEvaluatedExecutionFinishedV1_0Serializer());
        callback.accept(EventType.PROJECTS_EVALUATED_EXECUTION_STARTED_1_0, new ProjectsEvaluatedExecutionStartedV1_0Serializer());
        callback.accept(EventType.PROJECTS_LOADED_EXECUTION_FINISHED_1_0, new ProjectsLoadedExecutionFinishedV1_0Serializer());
        callback.accept(EventType.PROJECTS_LOADED_EXECUTION_STARTED_1_0, new ProjectsLoadedExecutionStartedV1_0Serializer());
        callback.accept(EventType.TASK_GRAPH_WHEN_READY_EXECUTION_FINISHED_1_0, new TaskGraphWhenReadyExecutionFinishedV1_0Serializer());
        callback.accept(EventType.TASK_GRAPH_WHEN_READY_EXECUTION_STARTED_1_0, new TaskGraphWhenReadyExecutionStartedV1_0Serializer());
        // TASK_REALIZATION_STARTED reaches 1_1 near the end, while TASK_REGISTRATION gains a
        // separate summary event rather than a new version.
        callback.accept(EventType.TASK_REALIZATION_FINISHED_1_0, new TaskRealizationFinishedV1_0Serializer());
        callback.accept(EventType.TASK_REALIZATION_STARTED_1_0, new TaskRealizationStartedV1_0Serializer());
        callback.accept(EventType.TASK_REGISTRATION_FINISHED_1_0, new TaskRegistrationFinishedV1_0Serializer());
        callback.accept(EventType.TASK_REGISTRATION_STARTED_1_0, new TaskRegistrationStartedV1_0Serializer());
        callback.accept(EventType.TEST_FINISHED_1_1, new TestFinishedV1_1Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_DATA_1_2, new ConfigurationResolutionDataV1_2Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_STARTED_1_2, new ConfigurationResolutionStartedV1_2Serializer());
        // The deprecation events move in steps. Trace data and usage each reach 1_1 a few lines
        // below, and the notice reaches 1_1 later still.
        callback.accept(EventType.DEPRECATED_USAGE_TRACE_DATA_1_0, new DeprecatedUsageTraceDataV1_0Serializer());
        callback.accept(EventType.DEPRECATED_USAGE_1_0, new DeprecatedUsageV1_0Serializer());
        callback.accept(EventType.DEPRECATION_NOTICE_1_0, new DeprecationNoticeV1_0Serializer());
        callback.accept(EventType.EXCEPTION_DATA_1_1, new ExceptionDataV1_1Serializer());
        // LIFECYCLE_LISTENER_EXECUTION_STARTED reaches 1_1 in the final group; FINISHED stays at
        // 1_0.
        callback.accept(EventType.LIFECYCLE_LISTENER_EXECUTION_FINISHED_1_0, new LifecycleListenerExecutionFinishedV1_0Serializer());
        callback.accept(EventType.LIFECYCLE_LISTENER_EXECUTION_STARTED_1_0, new LifecycleListenerExecutionStartedV1_0Serializer());
        callback.accept(EventType.LOAD_BUILD_STARTED_1_1, new LoadBuildStartedV1_1Serializer());
        // REPOSITORY_1_0 has only one version registered.
        callback.accept(EventType.REPOSITORY_1_0, new RepositoryV1_0Serializer());
        callback.accept(EventType.SCRIPT_COMPILATION_FINISHED_1_0, new ScriptCompilationFinishedV1_0Serializer());
        callback.accept(EventType.SCRIPT_COMPILATION_STARTED_1_0, new ScriptCompilationStartedV1_0Serializer());
        callback.accept(EventType.TASK_FINISHED_1_6, new TaskFinishedV1_6Serializer());
        // The task inputs detail events cover file property roots, file properties, snapshot
        // settings, implementation, property names, snapshotting bounds and value properties.
        // TASK_INPUTS_FILE_PROPERTY later gains 1_1, and TASK_INPUTS_SNAPSHOTTING_FINISHED jumps
        // to 2_0.
        callback.accept(EventType.TASK_INPUTS_FILE_PROPERTY_ROOT_1_0, new TaskInputsFilePropertyRootV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_FILE_PROPERTY_1_0, new TaskInputsFilePropertyV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_FILE_SNAPSHOT_SETTING_1_0, new TaskInputsFileSnapshotSettingV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_IMPLEMENTATION_1_0, new TaskInputsImplementationV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_PROPERTY_NAMES_1_0, new TaskInputsPropertyNamesV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_SNAPSHOTTING_FINISHED_1_0, new TaskInputsSnapshottingFinishedV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_SNAPSHOTTING_STARTED_1_0, new TaskInputsSnapshottingStartedV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_VALUE_PROPERTIES_1_0, new TaskInputsValuePropertiesV1_0Serializer());
        callback.accept(EventType.TASK_STARTED_1_5, new TaskStartedV1_5Serializer());
        // COLLECTION_CALLBACK_DATA_1_0 is registered once in this method.
        callback.accept(EventType.COLLECTION_CALLBACK_DATA_1_0, new CollectionCallbackDataV1_0Serializer());
        callback.accept(EventType.DEPRECATED_USAGE_TRACE_DATA_1_1, new DeprecatedUsageTraceDataV1_1Serializer());
        callback.accept(EventType.DEPRECATED_USAGE_1_1, new DeprecatedUsageV1_1Serializer());
        // Both annotation processor events have only version 1_0.
        callback.accept(EventType.ANNOTATION_PROCESSOR_EXECUTION_DATA_1_0, new AnnotationProcessorExecutionDataV1_0Serializer());
        callback.accept(EventType.ANNOTATION_PROCESSOR_1_0, new AnnotationProcessorV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_DATA_1_3, new ConfigurationResolutionDataV1_3Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_STARTED_1_3, new ConfigurationResolutionStartedV1_3Serializer());
        callback.accept(EventType.NETWORK_DOWNLOAD_ACTIVITY_STARTED_1_2, new NetworkDownloadActivityStartedV1_2Serializer());
        // TASK_ACTION has a single started and finished pair at 1_0.
        callback.accept(EventType.TASK_ACTION_FINISHED_1_0, new TaskActionFinishedV1_0Serializer());
        callback.accept(EventType.TASK_ACTION_STARTED_1_0, new TaskActionStartedV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_DATA_2_0, new ConfigurationResolutionDataV2_0Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_FINISHED_3_0, new ConfigurationResolutionFinishedV3_0Serializer());
        // PLANNED_TASK_1_0 stands beside the planned node and transform step events registered
        // further down, each with its own serializer.
        callback.accept(EventType.PLANNED_TASK_1_0, new PlannedTaskV1_0Serializer());
        callback.accept(EventType.DEPRECATION_NOTICE_1_1, new DeprecationNoticeV1_1Serializer());
        // The settings events registered here stay at 1_0, except USER_CAPTURE_SETTINGS, which
        // reaches 1_1 later. ISOLATED_PROJECTS_SETTINGS is added further down.
        callback.accept(EventType.BUILD_SCAN_UPLOAD_SETTINGS_1_0, new BuildScanUploadSettingsV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_SETTINGS_1_0, new ConfigurationCacheSettingsV1_0Serializer());
        callback.accept(EventType.FILE_SYSTEM_WATCHING_SETTINGS_1_0, new FileSystemWatchingSettingsV1_0Serializer());
        callback.accept(EventType.USER_CAPTURE_SETTINGS_1_0, new UserCaptureSettingsV1_0Serializer());
        callback.accept(EventType.TASK_INPUTS_FILE_PROPERTY_1_1, new TaskInputsFilePropertyV1_1Serializer());
        // The PTS events cover task selection bounds and tests not selected.
        // PTS_TASK_SELECTION_STARTED alone reaches 1_1, while its finished partner stays at 1_0.
        callback.accept(EventType.PTS_TASK_SELECTION_STARTED_1_0, new PtsTaskSelectionStartedV1_0Serializer());
        callback.accept(EventType.PTS_TASK_SELECTION_FINISHED_1_0, new PtsTaskSelectionFinishedV1_0Serializer());
        callback.accept(EventType.PTS_NOT_SELECTED_TEST_1_0, new PtsNotSelectedTestV1_0Serializer());
        callback.accept(EventType.PTS_NOT_SELECTED_TEST_DURATION_ESTIMATE_1_0, new PtsNotSelectedTestDurationEstimateV1_0Serializer());
        callback.accept(EventType.TEST_STARTED_1_1, new TestStartedV1_1Serializer());
        // The configuration cache store and load finished events reach 1_1 further down. The
        // fingerprint check started and finished events are added later at 1_0.
        callback.accept(EventType.CONFIGURATION_CACHE_STORE_STARTED_1_0, new ConfigurationCacheStoreStartedV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_STORE_FINISHED_1_0, new ConfigurationCacheStoreFinishedV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_LOAD_STARTED_1_0, new ConfigurationCacheLoadStartedV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_LOAD_FINISHED_1_0, new ConfigurationCacheLoadFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_MODES_1_2, new BuildModesV1_2Serializer());
        callback.accept(EventType.BUILD_CACHE_CONFIGURATION_1_1, new BuildCacheConfigurationV1_1Serializer());
        // JAVA_TOOLCHAIN and JAVA_TOOLCHAIN_USAGE are distinct events, each at 1_0.
        callback.accept(EventType.JAVA_TOOLCHAIN_1_0, new JavaToolchainV1_0Serializer());
        callback.accept(EventType.JAVA_TOOLCHAIN_USAGE_1_0, new JavaToolchainUsageV1_0Serializer());
        callback.accept(EventType.TASK_FINISHED_1_7, new TaskFinishedV1_7Serializer());
        callback.accept(EventType.TASK_GRAPH_CALCULATION_FINISHED_1_2, new TaskGraphCalculationFinishedV1_2Serializer());
        callback.accept(EventType.BUILD_IDENTIFIED_1_0, new BuildIdentifiedV1_0Serializer());
        callback.accept(EventType.TEST_STARTED_1_2, new TestStartedV1_2Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_FINISHED_4_0, new ConfigurationResolutionFinishedV4_0Serializer());
        callback.accept(EventType.TASK_INPUTS_SNAPSHOTTING_FINISHED_2_0, new TaskInputsSnapshottingFinishedV2_0Serializer());
        // TASK_IDENTITY and the planned transform step and node events are all at 1_0 here.
        // PLANNED_TRANSFORM_STEP_FINISHED reaches 1_1 a few lines below.
        callback.accept(EventType.TASK_IDENTITY_1_0, new TaskIdentityV1_0Serializer());
        callback.accept(EventType.PLANNED_TRANSFORM_STEP_IDENTITY_1_0, new PlannedTransformStepIdentityV1_0Serializer());
        callback.accept(EventType.PLANNED_NODE_1_0, new PlannedNodeV1_0Serializer());
        callback.accept(EventType.PLANNED_TRANSFORM_STEP_STARTED_1_0, new PlannedTransformStepStartedV1_0Serializer());
        callback.accept(EventType.PLANNED_TRANSFORM_STEP_FINISHED_1_0, new PlannedTransformStepFinishedV1_0Serializer());
        callback.accept(EventType.TASK_REGISTRATION_SUMMARY_1_0, new TaskRegistrationSummaryV1_0Serializer());
        callback.accept(EventType.TEST_TASK_CONFIGURATION_1_0, new TestTaskConfigurationV1_0Serializer());
        // The test discovery, distribution, executor and file transfer batch events are registered
        // at 1_0. Transfers are split by direction (input and output), each with started and
        // finished types.
        callback.accept(EventType.TEST_DISCOVERY_STARTED_1_0, new TestDiscoveryStartedV1_0Serializer());
        callback.accept(EventType.TEST_DISCOVERY_FINISHED_1_0, new TestDiscoveryFinishedV1_0Serializer());
        callback.accept(EventType.TEST_DISTRIBUTION_CONFIGURATION_1_0, new TestDistributionConfigurationV1_0Serializer());
        callback.accept(EventType.TEST_EXECUTOR_ASSIGNED_1_0, new TestExecutorAssignedV1_0Serializer());
        callback.accept(EventType.TEST_EXECUTOR_RELEASED_1_0, new TestExecutorReleasedV1_0Serializer());
        callback.accept(EventType.TEST_INPUT_FILE_TRANSFER_BATCH_FINISHED_1_0, new TestInputFileTransferBatchFinishedV1_0Serializer());
        callback.accept(EventType.TEST_INPUT_FILE_TRANSFER_BATCH_STARTED_1_0, new TestInputFileTransferBatchStartedV1_0Serializer());
        callback.accept(EventType.TEST_OUTPUT_FILE_TRANSFER_BATCH_FINISHED_1_0, new TestOutputFileTransferBatchFinishedV1_0Serializer());
        callback.accept(EventType.TEST_OUTPUT_FILE_TRANSFER_BATCH_STARTED_1_0, new TestOutputFileTransferBatchStartedV1_0Serializer());
        callback.accept(EventType.REMOTE_TEST_EXECUTORS_REQUESTED_1_0, new RemoteTestExecutorsRequestedV1_0Serializer());
        callback.accept(EventType.TEST_STARTED_1_3, new TestStartedV1_3Serializer());
        callback.accept(EventType.PTS_TASK_SELECTION_STARTED_1_1, new PtsTaskSelectionStartedV1_1Serializer());
        callback.accept(EventType.END_OF_BUILD_STARTED_1_0, new EndOfBuildStartedV1_0Serializer());
        callback.accept(EventType.PLANNED_TRANSFORM_STEP_FINISHED_1_1, new PlannedTransformStepFinishedV1_1Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_STORE_FINISHED_1_2, new BuildCacheRemoteStoreFinishedV1_2Serializer());
        callback.accept(EventType.TEST_SELECTION_FINISHED_1_1, new TestSelectionFinishedV1_1Serializer());
        callback.accept(EventType.ISOLATED_PROJECTS_SETTINGS_1_0, new IsolatedProjectsSettingsV1_0Serializer());
        // The transform events cover identification, execution request, execution bounds, inputs
        // snapshotting and action bounds. TRANSFORM_EXECUTION_FINISHED reaches 1_1, and a separate
        // skipped event is added below.
        callback.accept(EventType.TRANSFORM_IDENTIFICATION_1_0, new TransformIdentificationV1_0Serializer());
        callback.accept(EventType.TRANSFORM_EXECUTION_REQUEST_1_0, new TransformExecutionRequestV1_0Serializer());
        callback.accept(EventType.TRANSFORM_EXECUTION_STARTED_1_0, new TransformExecutionStartedV1_0Serializer());
        callback.accept(EventType.TRANSFORM_EXECUTION_FINISHED_1_0, new TransformExecutionFinishedV1_0Serializer());
        callback.accept(EventType.TRANSFORM_EXECUTION_INPUTS_SNAPSHOTTING_STARTED_1_0, new TransformExecutionInputsSnapshottingStartedV1_0Serializer());
        callback.accept(EventType.TRANSFORM_EXECUTION_INPUTS_SNAPSHOTTING_FINISHED_1_0, new TransformExecutionInputsSnapshottingFinishedV1_0Serializer());
        callback.accept(EventType.TRANSFORM_ACTION_STARTED_1_0, new TransformActionStartedV1_0Serializer());
        callback.accept(EventType.TRANSFORM_ACTION_FINISHED_1_0, new TransformActionFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_PACK_STARTED_2_0, new BuildCachePackStartedV2_0Serializer());
        callback.accept(EventType.BUILD_CACHE_UNPACK_STARTED_2_0, new BuildCacheUnpackStartedV2_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_LOAD_STARTED_2_0, new BuildCacheRemoteLoadStartedV2_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_STORE_STARTED_2_0, new BuildCacheRemoteStoreStartedV2_0Serializer());
        // The local cache load and store events are new types at 1_0, separate from the remote
        // ones, which already carry higher versions.
        callback.accept(EventType.BUILD_CACHE_LOCAL_LOAD_STARTED_1_0, new BuildCacheLocalLoadStartedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_LOCAL_LOAD_FINISHED_1_0, new BuildCacheLocalLoadFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_LOCAL_STORE_STARTED_1_0, new BuildCacheLocalStoreStartedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_LOCAL_STORE_FINISHED_1_0, new BuildCacheLocalStoreFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_DISABLED_1_0, new BuildCacheRemoteDisabledV1_0Serializer());
        callback.accept(EventType.TASK_FINISHED_1_8, new TaskFinishedV1_8Serializer());
        callback.accept(EventType.TRANSFORM_EXECUTION_FINISHED_1_1, new TransformExecutionFinishedV1_1Serializer());
        callback.accept(EventType.TRANSFORM_EXECUTION_SKIPPED_1_0, new TransformExecutionSkippedV1_0Serializer());
        callback.accept(EventType.EXECUTION_PHASE_STARTED_1_0, new ExecutionPhaseStartedV1_0Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_STORE_FINISHED_1_1, new ConfigurationCacheStoreFinishedV1_1Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_LOAD_FINISHED_1_1, new ConfigurationCacheLoadFinishedV1_1Serializer());
        // RESOURCE_USAGE_1_0 and RESOURCE_USAGE_2_0 are both registered, so each major version
        // keeps its own serializer.
        callback.accept(EventType.RESOURCE_USAGE_1_0, new ResourceUsageV1_0Serializer());
        callback.accept(EventType.USER_CAPTURE_SETTINGS_1_1, new UserCaptureSettingsV1_1Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_CHECK_FINGERPRINT_FINISHED_1_0, new ConfigurationCacheCheckFingerprintFinishedV1_0Serializer());
        callback.accept(EventType.RESOURCE_USAGE_2_0, new ResourceUsageV2_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_STORE_FINISHED_1_3, new BuildCacheRemoteStoreFinishedV1_3Serializer());
        callback.accept(EventType.NETWORK_DOWNLOAD_ACTIVITY_FINISHED_1_3, new NetworkDownloadActivityFinishedV1_3Serializer());
        callback.accept(EventType.CONFIGURATION_CACHE_CHECK_FINGERPRINT_STARTED_1_0, new ConfigurationCacheCheckFingerprintStartedV1_0Serializer());
        // Many started events get a new minor version in this run: project evaluation, script
        // application, configuration resolution, task graph, buildSrc, settings, plugin
        // application, lifecycle listener, task and realization. Of their finished partners, only
        // PROJECT_EVALUATION_FINISHED moves, to 1_3.
        callback.accept(EventType.PROJECT_EVALUATION_STARTED_1_2, new ProjectEvaluationStartedV1_2Serializer());
        callback.accept(EventType.PROJECT_EVALUATION_FINISHED_1_3, new ProjectEvaluationFinishedV1_3Serializer());
        callback.accept(EventType.SCRIPT_APPLICATION_STARTED_1_1, new ScriptApplicationStartedV1_1Serializer());
        callback.accept(EventType.CONFIGURATION_RESOLUTION_STARTED_1_4, new ConfigurationResolutionStartedV1_4Serializer());
        callback.accept(EventType.TASK_GRAPH_CALCULATION_STARTED_1_2, new TaskGraphCalculationStartedV1_2Serializer());
        callback.accept(EventType.BUILD_SRC_BUILD_STARTED_1_1, new BuildSrcBuildStartedV1_1Serializer());
        callback.accept(EventType.EVALUATE_SETTINGS_STARTED_1_1, new EvaluateSettingsStartedV1_1Serializer());
        callback.accept(EventType.PLUGIN_APPLICATION_STARTED_1_1, new PluginApplicationStartedV1_1Serializer());
        callback.accept(EventType.LIFECYCLE_LISTENER_EXECUTION_STARTED_1_1, new LifecycleListenerExecutionStartedV1_1Serializer());
        callback.accept(EventType.TASK_STARTED_1_6, new TaskStartedV1_6Serializer());
        callback.accept(EventType.TASK_REALIZATION_STARTED_1_1, new TaskRealizationStartedV1_1Serializer());
        // The final pairs add the agent check-in finished event, a remote load finished version of
        // 1_2, a remote store finished version of 1_4 and a remote fallback event. The method
        // returns once the last accept call completes.
        callback.accept(EventType.BUILD_AGENT_CHECK_IN_FINISHED_1_0, new BuildAgentCheckInFinishedV1_0Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_LOAD_FINISHED_1_2, new BuildCacheRemoteLoadFinishedV1_2Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_STORE_FINISHED_1_4, new BuildCacheRemoteStoreFinishedV1_4Serializer());
        callback.accept(EventType.BUILD_CACHE_REMOTE_FALLBACK_1_0, new BuildCacheRemoteFallbackV1_0Serializer());
    }


}
