package com.torronix.enterprise.kubernetes.client.installation;

import com.torronix.enterprise.kubernetes.client.component.EnterpriseComponent;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The applications installed in a namespace and their versions.
 */
public final class Installation {

    /**
     * The label of the app's Deployment that holds the installed version.
     */
    public static final String VERSION_LABEL = "app.kubernetes.io/version";

    public record Application(ApplicationType type, String version) {
    }

    private final Map<ApplicationType, Application> applications = new EnumMap<>(ApplicationType.class);

    public Installation(Collection<Application> applications) {
        applications.forEach(application -> this.applications.put(application.type(), application));
    }

    /**
     * The installation in the client's namespace: the app at the version its Deployment's version label gives, if
     * it has one.
     */
    public static Installation detect(KubernetesClient client) {
        return new Installation(client.apps().deployments()
            .inNamespace(client.getNamespace())
            .withLabelSelector(EnterpriseComponent.ENTERPRISE_APP.labelSelector())
            .list().getItems().stream()
            .map(deployment -> deployment.getMetadata().getLabels().get(VERSION_LABEL))
            .filter(version -> version != null && !version.isBlank())
            .map(version -> new Application(ApplicationType.DEVELOCITY, version))
            .limit(1)
            .toList());
    }

    public boolean hasApplication(ApplicationType type) {
        return applications.containsKey(type);
    }

    public Application application(ApplicationType type) {
        Application application = applications.get(type);
        if (application == null) {
            throw new NoSuchElementException("No " + type.applicationName() + " in the installation");
        }
        return application;
    }

    public Collection<Application> applications() {
        return applications.values();
    }
}
