/*
 * Talks to the pod that runs the enterprise app container to reset the system password, read the
 * stored default password and fetch license data. Every pod-bound action first resolves the app
 * pod through findAppPod, which throws PodNotFoundException when no pod is found in the configured
 * namespace. The password reset goes over HTTP through the cluster client. The default password is
 * read directly from a Kubernetes secret. Licenses come from a shell command run inside the
 * container, and its standard output is returned.
 */
package com.torronix.enterprise.kubernetes.client.app;

import com.google.inject.Inject;
import com.torronix.enterprise.kubernetes.client.Encoding;
import com.torronix.enterprise.kubernetes.client.KubernetesConfiguration;
import com.torronix.enterprise.kubernetes.client.component.Component;
import com.torronix.enterprise.kubernetes.client.component.EnterpriseComponent;
import com.torronix.enterprise.kubernetes.client.exception.PodNotFoundException;
import com.torronix.enterprise.kubernetes.client.exception.ResetPasswordException;
import com.torronix.enterprise.kubernetes.client.cluster.ClusterClient;
import com.torronix.enterprise.kubernetes.client.pod.AbstractPodService;
import com.torronix.ratpack.exec.harness.ExecHarnessSupport;
import com.torronix.ratpack.http.client.HttpClientModule;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import ratpack.http.client.HttpClient;
import ratpack.http.client.ReceivedResponse;

public class EnterpriseAppService extends AbstractPodService implements EnterpriseAppOperations {

    /**
     * Container name used to choose the container for the HTTP request, and, through
     * containerName(), to decide pod readiness in the base class.
     */
    private static final String APP_NAME = "gradle-enterprise-app";
    public static final String DEFAULT_PASSWORD_SECRET_NAME = "gradle-default-system-password-secret";
    public static final String PASSWORD_KEY = "password";

    public EnterpriseAppService(KubernetesClient client, ClusterClient podRequestOperations) {
        super(client, podRequestOperations);
    }

    @Inject
    EnterpriseAppService(KubernetesConfiguration configuration, KubernetesClient client, ClusterClient podRequestOperations) {
        super(configuration, client, podRequestOperations);
    }

    @Override
    protected Component component() {
        return EnterpriseComponent.ENTERPRISE_APP;
    }

    @Override
    protected String containerName() {
        return APP_NAME;
    }

    @Override
    public void resetPassword(String password) {
        Pod pod = findAppPod();
        // yieldWith runs the promise built here with an HttpClient from a fresh HttpClientModule
        // and hands back its value; requireNonNull turns a null result into a NullPointerException
        // before the status checks. The form body holds the URL-encoded password, so "a b&c" is
        // sent as "password=a+b%26c".
        ReceivedResponse response = Objects.requireNonNull(
            ExecHarnessSupport.yieldWith(new HttpClientModule(), HttpClient.class, httpClient -> podRequestOperations.request(
                pod,
                APP_NAME,
                "http",
                host -> httpClient.request(URI.create(host + "/system-auth/reset"), spec -> spec
                    .post()
                    .body(body -> body.text("password=" + URLEncoder.encode(password, StandardCharsets.UTF_8))
                        .type(HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED))
                    .headers(headers -> headers.set("X-Local-Token", getLocalToken(pod)))
                ).map(received -> {
                    // The body is released when the harness's execution ends: keep it for the checks below.
                    received.getBody().getBuffer().retain();
                    return received;
                })
            ))
        );
        // A 400 is taken as a password policy rejection, and its body text, kept alive by the
        // retain above, is appended as the list of requirements; any status below 400 returns
        // normally.
        if (response.getStatusCode() == 400) {
            throw new PasswordPolicyException("The given password does not match the password policy. Please try again and ensure the password meets the following requirements: " + response.getBody().getText());
        } else if (response.getStatusCode() > 400) {
            // Any status above 400, such as 401 or 500, ends in ResetPasswordException carrying
            // only the code.
            throw new ResetPasswordException("Error during reset-password operation, call ends with http code " + response.getStatusCode());
        }
    }

    @Override
    public Optional<String> getSystemPassword() {
        // A missing secret gives an empty Optional, and so does a secret without the password key,
        // because map turns the null lookup into empty; a present value is Base64-decoded and
        // turned into text with Encoding.CHARSET.
        return Optional.ofNullable(
                client.secrets().inNamespace(configuration.getNamespace()).withName(DEFAULT_PASSWORD_SECRET_NAME).get()
            )
            .map(s -> s.getData().get(PASSWORD_KEY))
            .map(Base64.getDecoder()::decode)
            .map(bytes -> new String(bytes, Encoding.CHARSET));
    }

    @Override
    public String getLicenses() {
        // Runs inside the app container: the first line of the token file named by
        // GEAPP_LOCAL_TOKEN__TOKEN_PATH becomes the X-Local-Token header for a JSON request to the
        // local licenses endpoint on port 8086.
        final String getLicensesCommand =
            """
            read -r CURRENT_TOKEN < ${GEAPP_LOCAL_TOKEN__TOKEN_PATH}
            curl -H "Accept: application/json" -H "X-Local-Token: ${CURRENT_TOKEN}" localhost:8086/info/secure/licenses
            """;
        final Pod pod = findAppPod();
        ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
        ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
        // Only standard output is used; stderr is collected but never read, and the value exec
        // returns is not checked, so a failing curl yields whatever it printed to stdout.
        exec(pod, getLicensesCommand, stdOut, stdErr);
        return stdOut.toString(StandardCharsets.UTF_8);
    }

    /**
     * Shared lookup for the pod-bound operations; the exception carries the namespace that was
     * searched.
     */
    private Pod findAppPod() {
        return findPod()
            .orElseThrow(() -> new PodNotFoundException(configuration.getNamespace()));
    }

}
