/*
 * Empty package-private subclasses of EventSerializer. None adds or overrides a member, so each
 * behaves exactly like EventSerializer and implements EventDataSerializer<Object>. They differ
 * only as types, which lets each be put under its own event-type key in a registry's EnumMap. Only
 * code in this package can create them.
 */
package com.torronix.scan.agent.serialization.scan.serializer.kryo;

// The serializers KryoEventDataSerializerRegistryBazel registers, one per BazelEventType constant.

class BazelAbortedSerializer extends EventSerializer {}
class BazelActionCacheStatisticsSerializer extends EventSerializer {}
class BazelActionExecutedSerializer extends EventSerializer {}
class BazelActionFinishedSerializer extends EventSerializer {}
class BazelActionStartedSerializer extends EventSerializer {}
class BazelActionSummarySerializer extends EventSerializer {}
/**
 * BazelBuildFinished11Serializer and BazelBuildFinishedSerializer are separate classes with
 * identical bodies. Registering both under one event type would leave only the second, since
 * EnumMap.put replaces the earlier value.
 */
class BazelBuildFinished11Serializer extends EventSerializer {}
class BazelBuildFinishedSerializer extends EventSerializer {}
class BazelBuildMetadataItemSerializer extends EventSerializer {}
class BazelBuildPhaseStartedSerializer extends EventSerializer {}
/**
 * The same holds for BazelBuildStarted11Serializer and BazelBuildStartedSerializer: two types,
 * nothing to tell them apart but the class.
 */
class BazelBuildStarted11Serializer extends EventSerializer {}
class BazelBuildStartedSerializer extends EventSerializer {}
class BazelConfigurationSerializer extends EventSerializer {}
class BazelCriticalPathSerializer extends EventSerializer {}
class BazelFailureDetailsSerializer extends EventSerializer {}
class BazelFilePathPrefixSerializer extends EventSerializer {}
class BazelNamedSetOfFilesSerializer extends EventSerializer {}
class BazelOutputDownloadFinishedSerializer extends EventSerializer {}
class BazelOutputDownloadStartedSerializer extends EventSerializer {}
class BazelPatternExpandedSerializer extends EventSerializer {}
/**
 * BazelProfile11Serializer, BazelProfile20Serializer and BazelProfileSerializer are three distinct
 * types that share nothing beyond EventSerializer.
 */
class BazelProfile11Serializer extends EventSerializer {}
class BazelProfile20Serializer extends EventSerializer {}
class BazelProfileSerializer extends EventSerializer {}
class BazelProgressLoggingSerializer extends EventSerializer {}
class BazelRunnerCountSerializer extends EventSerializer {}
/**
 * The four StructuredCommandLine classes, from here down to BazelStructuredCommandLineSerializer,
 * are likewise empty and unrelated to each other except through the common base.
 */
class BazelStructuredCommandLineSectionChunkSerializer extends EventSerializer {}
class BazelStructuredCommandLineSectionOptionSerializer extends EventSerializer {}
class BazelStructuredCommandLineSectionSerializer extends EventSerializer {}
class BazelStructuredCommandLineSerializer extends EventSerializer {}
class BazelTargetCompleted11Serializer extends EventSerializer {}
class BazelTargetCompletedSerializer extends EventSerializer {}
class BazelTargetConfiguredSerializer extends EventSerializer {}
class BazelTargetSerializer extends EventSerializer {}
/**
 * BazelTestAttemptFinished11Serializer, BazelTestAttemptFinished12Serializer and
 * BazelTestAttemptFinishedSerializer are three types, each usable as its own registry value.
 */
class BazelTestAttemptFinished11Serializer extends EventSerializer {}
class BazelTestAttemptFinished12Serializer extends EventSerializer {}
class BazelTestAttemptFinishedSerializer extends EventSerializer {}
class BazelTestAttemptStartedSerializer extends EventSerializer {}
class BazelTestFailureSerializer extends EventSerializer {}
class BazelTestFinishedSerializer extends EventSerializer {}
class BazelTestStartedSerializer extends EventSerializer {}
class BazelTestTargetFinishedSerializer extends EventSerializer {}
class BazelWorkspaceStatusItemSerializer extends EventSerializer {}
