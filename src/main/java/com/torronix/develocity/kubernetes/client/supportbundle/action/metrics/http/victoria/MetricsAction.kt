/*
 * Downloads a metrics archive from the in-cluster service over a port forward and stores it in the
 * support bundle zip as one entry. collect checks the time limit, then fetchMetrics finds the
 * service and its port named "support", opens a port forward and streams an HTTP GET through the
 * executor into a temporary file under downloadDirectory. That file is copied into the zip entry
 * and then deleted. Failures come back as a Result and are logged with a stack trace instead of
 * being thrown. isSupported accepts only Develocity installations whose version is not exactly
 * "2024.1" and does not start with "2021.", "2022." or "2023.".
 */
package com.torronix.develocity.kubernetes.client.supportbundle.action.metrics.http.victoria

import com.torronix.develocity.kubernetes.client.supportbundle.ActionExecutionContext
import com.torronix.develocity.kubernetes.client.supportbundle.EntryMetadata
import com.torronix.develocity.kubernetes.client.supportbundle.SupportBundleHttpClient
import com.torronix.develocity.kubernetes.client.supportbundle.action.SupportAction
import com.torronix.enterprise.java.storage.StorageSize
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient
import com.torronix.enterprise.kubernetes.client.cluster.PortForward
import com.torronix.enterprise.kubernetes.client.installation.ApplicationType
import com.torronix.enterprise.kubernetes.client.installation.Installation
import com.torronix.obfuscation.KeepMethodNames
import com.torronix.obfuscation.KeepNonTransientFieldNames

import io.fabric8.kubernetes.api.model.ServicePort

import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.ZonedDateTime
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.apache.commons.lang3.exception.ExceptionUtils

import ratpack.exec.Promise
import ratpack.file.FileIo
import ratpack.func.Action
import ratpack.http.client.HttpClient
import ratpack.http.client.RequestSpec
import ratpack.http.client.StreamedResponse

class 	MetricsAction(
    private val kubernetesClient: ClusterClient,
    private val executor: SupportBundleHttpClient,
    private val maxFetchTime: Duration,
    private val downloadDirectory: Path,
) : SupportAction {

    private val metricsPath = "/support-bundle/metrics.zip"
    private val serviceName = "gradle-metrics"

    /**
     * Every request is a GET capped at 1 GiB of content, which is 1073741824 bytes and still fits
     * in an Int. maxFetchTime is also used as the read timeout, so one setting both enables the
     * download and bounds how long it may stall.
     */
    private val requestConfigurer = Action<RequestSpec> { spec ->

        spec.get()
            .maxContentLength(StorageSize.ofGibibytes(1L).getBytesAsInt())
            .readTimeout(maxFetchTime)
    }

    /**
     * This action only writes through collect, because it needs the context and its own zip
     * entry.
     */
    override fun writeTo(stream: OutputStream) {
        throw IllegalStateException("MetricsAction can't be used with stream directly")
    }

    override fun getFileName(): String = "metrics.zip"

    override fun collect(context: ActionExecutionContext, stream: ZipOutputStream) {
        val time = ZonedDateTime.now()

        // A negative duration disables the download just as zero does, although the log message
        // mentions only 0.
        if (maxFetchTime.isZero || maxFetchTime.isNegative) {
            context.log("Skipping metrics download because fetch-metrics-max-time is set to 0")
        } else {
            val result = fetchMetrics(context, stream, time)
            if (result.isSuccess) {
                // Metadata is recorded only after a successful copy, so a failed download leaves
                // no metadata entry pointing at a missing metrics.zip.
                context.addMetadata(MetricsMetadata("metrics-victoria", getFileName()))
            } else {
                // The duration is measured from the start of collect, so it includes the service
                // lookup and the port forward setup as well as the failed transfer.
                context.log("Error downloading file metrics.zip over http. duration: ${Duration.between(time, ZonedDateTime.now())}")
                context.logStackTrace(ExceptionUtils.getStackTrace(result.exceptionOrNull()))
                context.log("No fallback alternative for this version of Develocity, `metrics.zip` is not downloaded")
            }
        }


    }

    private fun fetchMetrics(context: ActionExecutionContext, stream: ZipOutputStream, time: ZonedDateTime): Result<Unit>  {
        val serviceOptional = kubernetesClient.findService(serviceName)

        if(serviceOptional.isPresent) {
            val service = serviceOptional.get()
            // Only the first port whose name equals "support" is used, and ports with any other
            // name are ignored.
            val servicePortOptional = service.spec.ports.stream().filter(this::isSupportPort).findFirst()
            if(servicePortOptional.isPresent) {
                val servicePort = servicePortOptional.get()
                val localFile = "metrics.zip"
                // If the download throws, localPath keeps this initial value because the
                // assignment inside use never ran. The catch below then deletes a file with this
                // relative name only if one exists.
                var localPath = Paths.get("not-existing-file")

                // fileStarted is called before the port forward opens, but fileCompleted is called
                // only on the success path.
                context.fileStarted(localFile)

                try {
                    // use closes the port forward once execute returns. The downloaded file stays
                    // on disk for the copy step below.
                    kubernetesClient.portForward(service, servicePort).use { portForward ->
                        localPath = executor.execute { httpClient -> downloadFromService(portForward, httpClient) }
                    }
                } catch (e: Exception) {
                    Files.deleteIfExists(localPath)
                    return Result.failure(RuntimeException("Error during http download", e))
                }
                try {
                    // The finally block closes the entry and deletes the temporary file on both
                    // success and failure, so the download never outlives this call.
                    stream.putNextEntry(ZipEntry(localFile))
                    Files.copy(localPath, stream)
                    // Elapsed time is measured from the start of collect, so it includes the
                    // port forward and the download.
                    context.fileCompleted(localFile, Duration.between(time, ZonedDateTime.now()).toMillis())

                    return Result.success(Unit)
                } catch (e: Exception) {
                    return Result.failure(RuntimeException("Error during copy after http download", e))
                } finally {
                    stream.closeEntry()
                    Files.deleteIfExists(localPath)
                }

            }
            return Result.failure(RuntimeException("Support port of $serviceName service not found"))
        }

        return Result.failure(RuntimeException("Service $serviceName not found"))
    }

    private fun isSupportPort(port: ServicePort) = "support" == port.name

    private fun downloadFromService(portForward: PortForward, client: HttpClient) = downloadFrom(client, portForward.localUri())

    /**
     * metricsPath is appended to the string form of the forwarded URI, and the streamed response
     * goes to saveResponse.
     */
    private fun downloadFrom(client: HttpClient, uri: URI): Promise<Path> =
        client.requestStream(URI.create(uri.toString() + metricsPath), requestConfigurer)
            .flatMap(this::saveResponse)

    /**
     * A status outside 2xx is thrown inside flatMap, so the promise fails and the error reaches
     * the catch around the port forward in fetchMetrics.
     */
    private fun saveResponse(response: StreamedResponse) : Promise<Path> {
        val status = response.status
        if (status.is2xx) {
            val directory = Files.createDirectories(downloadDirectory)
            // A random UUID gives each download its own name, so repeated runs writing to the same
            // directory do not overwrite each other.
            val metricsFile = directory.resolve("metrics-${UUID.randomUUID()}.zip")

            val body = response.body
            val subscriber = FileIo.open(metricsFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // A write that fails partway removes its partial file, since no path reaches the caller.
            return FileIo.write(body.bindExec(), subscriber)
                .wiretap { if (it.isError) Files.deleteIfExists(metricsFile) }
                .map { keepPath(metricsFile, it) }
        }

        throw IOException("Unexpected response from server: $status")
    }

    /**
     * The byte count returned by the write is dropped, so callers receive only the file path.
     */
    private fun keepPath(path: Path, n: Long) = path

    // Releases up to 2024.1 do not serve metrics over http
    override fun isSupported(installation: Installation): Boolean =
        if(!installation.hasApplication(ApplicationType.DEVELOCITY)) false
        else when(val version = installation.application(ApplicationType.DEVELOCITY).version()) {
            "2024.1" -> false
            else -> !version.startsWith("2023.")
                && !version.startsWith("2022.")
                && !version.startsWith("2021.")
        }

    @KeepMethodNames
    @KeepNonTransientFieldNames
    data class MetricsMetadata(
        val type: String,
        val path: String,
    ) : EntryMetadata

}
