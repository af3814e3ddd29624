/*
 * Builds a support bundle zip for a Kubernetes installation, through the operator service by
 * default and locally otherwise. runCommand opens one GenerationContext for the whole run. On the
 * operator path, generateViaOperator forwards a local port to the operator service and has
 * BundleDownloader write the zip, then generateLocally reopens that zip as a file system and
 * appends the output of the local bundle actions and the generation log. With --skip-operator, or
 * when the operator path throws, runSupportActions instead runs the bundle and host node actions
 * into a new BundleArchive. Every file name comes from BundleFileNamer with a UTC clock.
 */
package com.torronix.enterprise.admincli.supportbundle;

import com.torronix.develocity.kubernetes.client.supportbundle.ActionExecutionContext;
import com.torronix.develocity.kubernetes.client.supportbundle.ActionSet;
import com.torronix.develocity.kubernetes.client.supportbundle.BundleArchive;
import com.torronix.develocity.kubernetes.client.supportbundle.BundleFileNamer;
import com.torronix.develocity.kubernetes.client.supportbundle.CliDeployment;
import com.torronix.develocity.kubernetes.client.supportbundle.GenerationContext;
import com.torronix.develocity.kubernetes.client.supportbundle.SupportBundleSettings;
import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportAction;
import com.torronix.develocity.kubernetes.client.supportbundle.progress.ProgressSink;
import com.torronix.enterprise.admincli.BaseKubernetesAdminCliCommand;
import com.torronix.enterprise.cli.CliExceptions;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.cluster.PortForward;
import com.torronix.logging.init.LoggerAttacher;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Help;
import picocli.CommandLine.Option;

import ratpack.util.Exceptions;

@Command(
  name = "support-bundle",
  description = {
    "Create a support bundle for sending to Gradle support",
    "",
    "Bundle is a Zip file saved by default in the current working directory."
  })
public final class SupportBundleCommand extends BaseKubernetesAdminCliCommand {

  // Printed with the final zip path on both generation paths.
  private static final String SAVED_MESSAGE = "Support bundle saved to ";

  @ArgGroup private final OutputOptions optionGroup = new OutputOptions();

  // When true, buildGenerationContext gives console.out to the ActionExecutionContext; when false,
  // it gives an empty Optional.
  @Option(
    names = "--verbose",
    hidden = true,
    description = "Prints the bundle generation log to standard output.",
    defaultValue = "false")
  private Boolean verbose;

  // When true, runCommand never contacts the operator.
  @Option(
    names = "--skip-operator",
    description = {
      "Trigger support bundle generation without the use of the Develocity Operator.",
      "Generate it locally, instead. Some data won't be captured in that mode.",
      "It's useful if generation through the Operator fails."
    },
    defaultValue = "false")
  private Boolean skipOperator;

  // The empty default becomes an empty Path, which buildGenerationContext turns into an empty
  // Optional.
  @Option(
    names = "--debug-files-directory",
    hidden = true,
    defaultValue = "",
    showDefaultValue = Help.Visibility.NEVER)
  private Path debugFilesDirectory;


  private static class OutputOptions {
    @Option(
      names = {"-d", "--directory"},
      paramLabel = "<output-directory>",
      description = "Directory to write the generated bundle zip file to.",
      defaultValue = ".",
      showDefaultValue = Help.Visibility.NEVER)
    private Path outputDirectory;
  }

  @Option(
          names = "--fetch-logs-max-time",
          defaultValue = "PT30M",
          description = {
                  "The maximum time allowed for collecting log messages into the support bundle.",
                  "Accepted values are in ISO-8601 duration format PnDTnHnMn.nS.",
                  "If omitted, it defaults to PT30M (30 minutes) and if the duration",
                  "is zero or a negative value, the export of log messages is skipped completely.",
                  "For example `--fetch-logs-max-time=PT20M` will stop gathering logs after 20 minutes."
          },
          paramLabel = "<period>"
  )
  private Duration fetchLogsMaxTime;


  @Option(
          names = "--fetch-metrics-max-time",
          defaultValue = "PT30M",
          description = {
                  "The maximum time allowed for collecting metrics into the support bundle.",
                  "Accepted values are in ISO-8601 duration format PnDTnHnMn.nS.",
                  "If omitted, it defaults to PT30M (30 minutes) and if the duration",
                  "is zero or a negative value, the export of metrics is skipped completely.",
                  "For example `--fetch-metrics-max-time=PT20M` will stop gathering metrics after 20 minutes."
          },
          paramLabel = "<period>"
  )
  private Duration fetchMetricsMaxTime;
  
  @Option(
          names = "--include-proxy-access-log",
          defaultValue = "false",
          description = {
                  "The proxy access log contains extensive details that significantly slow down",
                  "support bundle generation. It's usually unnecessary for most support cases, except",
                  "when troubleshooting request routing issues that result in HTTP 400 or 500 status codes.",
                  "To include the proxy access log in the support bundle, specify this option."
          }
  )
  private boolean includeProxyAccessLog;

  // Stays empty when the option is not given, so BundleDownloader leaves since out of the query;
  // the same value also goes into GenerationContext.
  @Option(
          names = "--since-time",
          description = {
              "Overrides the default start time of the collection period for data",
              "(such as logs or metrics stored in object storage) in a support bundle.",
              "Time limits apply regardless of the value you enter:",
              "   - Logs: Maximum of 7 days",
              "   - Metrics: Maximum of 30 days",
              "This start time setting applies uniformly to all data collections.",
              "The format should be a RFC3339 timestamp, for example: ",
              "2023-12-24T10:00:00Z (UTC timezone) or 2023-12-23T17:30:00+05:00 (UTC+5 timezone).",
              "If left blank, the following default start times will be used:",
              "   - Logs: 7 days ago",
              "   - Proxy access log: 12 hours ago",
              "   - Metrics: 30 days ago"
          },
          paramLabel = "<since>"
  )
  private Optional<Instant> sinceTime = Optional.empty();

  @Option(
          names = "--until-time",
          description = {
              "Overrides the default end time of the collection period for data",
              "(such as logs or metrics) in a support bundle.",
              "When specified, this value applies to all data collections uniformly.",
              "The format should be a RFC3339 timestamp, for example: ",
              "2023-12-24T10:00:00Z (UTC timezone) or 2023-12-23T17:30:00+05:00 (UTC+5 timezone).",
              "If left blank, the current time ('now') will be used as the end time."
          },
          paramLabel = "<until>"
  )
  private Optional<Instant> untilTime = Optional.empty();

  // Only whether this file exists is used, through hasInstallationHostFile, and the result goes
  // into GenerationContext.
  @Option(names = "--installation-host-test-file", hidden = true, defaultValue = "/etc/rancher/k3s/k3s.yaml")
  private Path installationHostTestFile;

  // Looked up by name in generateViaOperator; its port numbered 8085 is the one forwarded.
  private static final String OPERATOR_SERVICE_NAME = "gradle-enterprise-operator";

  @Override
  protected void runCommand() {
    // The context is closed when the command ends on every path, including after a fallback run.
    try (GenerationContext generationContext = buildGenerationContext()) {
      ClusterClient clusterClient = clusterClient();

      ActionExecutionContext executionContext = generationContext.executionContext();
      ProgressReporter progressReporter = new ProgressReporter(console, executionContext);

      // The return keeps the operator path from also running after a local-only generation.
      if (skipOperator) {
        runSupportActions(generationContext, progressReporter);
        return;
      }
      try {
        generateViaOperator(clusterClient, progressReporter, generationContext);
      } catch (Exception exception) {
        executionContext.logError(exception);
        logMessage("Failed to generate support bundle using Operator. Check Operator logs for details.", executionContext);
        logMessage("Falling back to local support bundle generation.", executionContext);
        runSupportActions(generationContext, new ProgressReporter(console, executionContext));
      }
    }
  }

  private void generateViaOperator(ClusterClient podOperations,
                                   ProgressReporter progressSink,
                                   GenerationContext generationContext) throws IOException {
    // Both lookups throw a RuntimeException, which runCommand catches and answers with local
    // generation.
    Optional<Service> operatorService = podOperations.findService(OPERATOR_SERVICE_NAME);
    if (operatorService.isEmpty()) {
      throw new RuntimeException("Service " + OPERATOR_SERVICE_NAME + " not found");
    }

    // Only a service port numbered 8085 is used, and the first match wins.
    Optional<ServicePort> port = operatorService.get().getSpec().getPorts().stream().filter(it -> 8085 == it.getPort()).findFirst();
    if (port.isEmpty()) {
      throw new RuntimeException("Service port " + OPERATOR_SERVICE_NAME + " not found");
    }

    Clock clock = Clock.systemUTC();

    // The name is fixed before the download, so the downloaded zip and the local additions end up
    // in one file.
    String bundleFileName = new BundleFileNamer(clock).fileName(kubernetesOptions().namespace());
    // A missing directory, or a destination that is not a directory, fails as a user error before
    // any port forward is opened.
    Path destinationDirectory = resolveDestinationDirectory();
    Path supportBundleDestination = destinationDirectory.resolve(bundleFileName).normalize();

    // The port forward is closed as soon as the download ends, before the local step, which needs
    // no operator connection.
    try (PortForward portForward = podOperations.portForward(operatorService.get(), port.get())) {
      BundleDownloader downloader = new BundleDownloader(progressSink, console, clock);
      downloader.requestBundle(new BundleDownloader.BundleRequest(
        portForward.localUri(),
        supportBundleDestination,
        UUID.randomUUID().toString(),
        sinceTime,
        untilTime,
        fetchLogsMaxTime,
        fetchMetricsMaxTime,
        includeProxyAccessLog
      ));
    }

    // pack the additional information into the same zip file
    generateLocally(generationContext, supportBundleDestination);
  }

  private void generateLocally(GenerationContext generationContext, Path supportBundleDestination) throws IOException {
    ActionExecutionContext executionContext = generationContext.executionContext();
    // "jar:" plus the file URI opens the downloaded zip as a file system. With an empty env map,
    // the zip must already exist, and changes are written back when the file system closes at the
    // end of this block.
    try (FileSystem system = FileSystems.newFileSystem(URI.create("jar:" + supportBundleDestination.toUri()), Map.of())) {
      logMessage("Capturing additional information", executionContext);
      ActionSet bundleActions = supportActions().bundleActions(generationContext);
      bundleActions.actions().forEach(action -> {
        // Each action's output path is resolved inside the zip.
        Path path = system.getPath(action.outputPath());
        ensureParentDirectory(path, executionContext);
        runActionIntoZip(action, path, executionContext);
      });
      // Each action catches its own failure, so the set is always cleaned up, as on the local path.
      bundleActions.cleanup();

      logMessage("Support bundle generation completed", executionContext);
      // APPEND without CREATE requires support-bundle-generation.log to be present in the zip
      // already. The log is written after the "completed" message, so that message is included,
      // while the saved-to message below is logged later and stays out of the zip.
      Files.write(system.getPath("support-bundle-generation.log"), executionContext.logContent(), StandardOpenOption.APPEND);
      logMessage(SAVED_MESSAGE + supportBundleDestination, executionContext);
    }
  }

  private static void runActionIntoZip(SupportAction action, Path pathInZipFile, ActionExecutionContext actionExecutionContext) {
    // CREATE with APPEND lets several actions share one output path, each adding to the same
    // entry.
    try (OutputStream outputStream = Files.newOutputStream(pathInZipFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
      action.run(actionExecutionContext, outputStream);
    } catch (Throwable e) {
      actionExecutionContext.logDetail(ExceptionUtils.getStackTrace(e));
    }
  }

  private static void ensureParentDirectory(Path pathInZipFile, ActionExecutionContext actionExecutionContext) {
    Path parent = pathInZipFile.getParent();
    // Only the immediate parent is created, since createDirectory does not create missing
    // ancestors. A failure is logged as detail and the action still runs; if opening its stream
    // then fails, that failure is logged as well.
    if (parent != null && Files.notExists(parent)) {
      try {
        Files.createDirectory(parent);
      } catch (Throwable e) {
        actionExecutionContext.logDetail(ExceptionUtils.getStackTrace(e));
      }
    }
  }

  private void runSupportActions(GenerationContext generationContext, ProgressSink progressSink) {
    ActionExecutionContext executionContext = generationContext.executionContext();

    ActionSet hostNodeActions = supportActions().hostNodeActions(generationContext);
    ActionSet supportBundleActions = supportActions().bundleActions(generationContext);

    // bundle actions run before the host node actions
    LinkedHashSet<SupportAction> allActions = new LinkedHashSet<>(supportBundleActions.actions());
    // LinkedHashSet keeps that order and drops any action equal to one already added, so the total
    // counts distinct actions.
    allActions.addAll(hostNodeActions.actions());

    try {
      // The archive is created before the appender is attached, so a failure here leaves no
      // appender attached.
      BundleArchive archive = createBundleArchive(new BundleFileNamer(Clock.systemUTC()).fileName(kubernetesOptions().namespace()), executionContext);
      // While attached, io.fabric8 log events go to the detail log through createLogAppender, with
      // INFO given as the level.
      AutoCloseable attachment = LoggerAttacher.attach("io.fabric8", Level.INFO, createLogAppender(executionContext), false);
      // Resources close in reverse order: the appender is detached before the archive is closed.
      try (archive; attachment) {
        // The total is set before the first advance, so numbering runs from 1; e.g. 12 actions
        // print 1/12 through 12/12.
        progressSink.setTotalActions(allActions.size());
        for (SupportAction action : allActions) {
          progressSink.advance();
          action.setProgressSink(progressSink);
          runActionSafely(archive, action, executionContext);
        }
      }

      // The saved path is reported and completed only when the archive reports that it was
      // created.
      if (archive.isCreated()) {
        outputFiles.complete(archive.path());
        logMessage(SAVED_MESSAGE + archive.path(), executionContext);
      }
    } catch (Exception e) {
      // Checked exceptions from creating the archive or from closing resources are rethrown
      // unchecked.
      throw Exceptions.uncheck(e);
    } finally {
      // Both action sets are cleaned up on success and on failure alike.
      hostNodeActions.cleanup();
      supportBundleActions.cleanup();
    }
  }

  private void logMessage(String message, ActionExecutionContext supportActionExecutionContext) {
    supportActionExecutionContext.log(message);
    console.println(message);
  }


  private static Appender createLogAppender(ActionExecutionContext executionContext) {
    // Each event becomes one line of the form LEVEL logger message, e.g. "WARN
    // io.fabric8.kubernetes.client.Config text", with any stack trace added directly after the
    // message.
    return new AbstractAppender("support-bundle-generation-appender", null, null, true, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        StringBuilder builder = new StringBuilder();
        builder.append(event.getLevel().name());
        builder.append(" ");
        builder.append(event.getLoggerName());
        builder.append(" ");
        builder.append(event.getMessage().getFormattedMessage());
        if (event.getThrown() != null) {
          builder.append(ExceptionUtils.getStackTrace(event.getThrown()));
        }

        executionContext.logDetail(builder.toString());
      }
    };
  }

  private void runActionSafely(BundleArchive archive, SupportAction supportAction, ActionExecutionContext supportActionExecutionContext) {
    try {
      archive.add(supportAction);
    } catch (Throwable ex) {
      // A failing action is logged and the loop goes on. The full stack trace goes to the main log
      // in debug mode and to the detail log otherwise.
      supportActionExecutionContext.log("Error while running action with output path '" + supportAction.outputPath());
      String stackTrace = ExceptionUtils.getStackTrace(ex);
      if (isDebug()) {
        supportActionExecutionContext.log(stackTrace);
      } else {
        supportActionExecutionContext.logDetail(stackTrace);
      }
    }
  }

  // Matches only a "~" at the very start of the path string.
  private static final Pattern HOME_PREFIX_PATTERN = Pattern.compile("^~");

  /**
   * Ensure the provided destination path is valid.
   *
   * @return an absolute, normalized path to the destination directory for the bundle.
   */
  private Path resolveDestinationDirectory() {
    // A leading ~ is replaced by user.home. The home value is quoted, so a $ or \ in it is not
    // read as replacement syntax; e.g. ~/bundles with home /home/ops gives /home/ops/bundles. A
    // relative path such as the default "." is checked as it is.
    Path destinationDirectory = Path.of(HOME_PREFIX_PATTERN.matcher(optionGroup.outputDirectory.toString()).replaceFirst(Matcher.quoteReplacement(System.getProperty("user.home"))));

    if (Files.notExists(destinationDirectory)) {
      throw CliExceptions.userError("Destination directory " + destinationDirectory.toAbsolutePath() + " doesn't exist.\nYou should provide an existing directory.");
    }

    if (!Files.isDirectory(destinationDirectory)) {
      throw CliExceptions.userError("Destination " + destinationDirectory.toAbsolutePath() + " is not a directory.\nYou should provide a directory.");
    }

    // Returned absolute and normalized, e.g. "." becomes the current working directory.
    return destinationDirectory.toAbsolutePath().normalize();
  }

  // resolveDestinationDirectory runs again here, so a bad directory fails before any local action
  // runs.
  private BundleArchive createBundleArchive(String filename, ActionExecutionContext executionContext) throws IOException {
    return new BundleArchive(
      resolveDestinationDirectory().resolve(filename),
      executionContext);
  }

  private GenerationContext buildGenerationContext() {
    CliDeployment cliDeployment = cliEnvironment.isContainer() ? CliDeployment.ADMIN_CLI_CONTAINER : CliDeployment.ADMIN_CLI_JAR;
    // The time window, both durations and the proxy-log flag sent to BundleDownloader are also
    // passed here, so local actions receive the same settings.
    return new GenerationContext(
      cliDeployment,
      kubernetes().client(),
      hasInstallationHostFile(),
      new ActionExecutionContext(verbose ? Optional.of(console.out()) : Optional.empty()),
      SupportBundleSettings.defaults(),
            fetchLogsMaxTime,
            fetchMetricsMaxTime,
            Optional.of(debugFilesDirectory).filter(p -> !p.toString().isBlank()),
            sinceTime,
            untilTime,
            includeProxyAccessLog
    );
  }

  // Any failure while checking the file, e.g. a SecurityException, gives false; the stack trace is
  // printed to the error stream only in debug mode.
  @SuppressFBWarnings("INFORMATION_EXPOSURE_THROUGH_AN_ERROR_MESSAGE")
  private boolean hasInstallationHostFile() {
    try {
      return Files.exists(installationHostTestFile);
    } catch (Throwable t) {
      if (isDebug()) {
        t.printStackTrace(console.err());
      }
      return false;
    }
  }
}
