/*
 * Checks license model values against JSON: a signed instant keeps its signing key id through a
 * round trip and fails to read without one, and LicenseFormatter turns the active entry of a
 * licences document into a summary line, or a no-license message when there is none.
 */
package com.torronix.enterprise.license.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.torronix.enterprise.license.format.LicenseFormatter;
import com.torronix.enterprise.license.key.SigningKeyId;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class LicenseValuesTest {

    /**
     * JavaTimeModule lets Jackson write and read Instant values.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    @Test
    void signedInstantRoundTripsThroughJsonWithItsKeyId() throws Exception {
        ImmutableSignedInstant signed = ImmutableSignedInstant.builder()
            .instant(Instant.parse("2027-03-01T10:15:30Z"))
            .signature("c2lnbmF0dXJl")
            .signingKeyId(new SigningKeyId("key-2027"))
            .build();

        String json = mapper.writeValueAsString(signed);
        JsonNode tree = mapper.readTree(json);

        // The key id is written as a plain string, not as a nested object.
        assertThat(tree.get("signingKeyId").asText()).isEqualTo("key-2027");
        assertThat(mapper.readValue(json, ImmutableSignedInstant.class)).isEqualTo(signed);
        // signingKeyId is required, and the error when it is missing names the field.
        assertThatThrownBy(() -> mapper.readValue("{\"instant\":\"2027-03-01T10:15:30Z\",\"signature\":\"x\"}", ImmutableSignedInstant.class))
            .hasMessageContaining("signingKeyId");
    }

    @Test
    void formatsTheActiveLicenseOfTheLicensesDocument() throws Exception {
        // Read as LicenseDetailsProvider reads the app's licences endpoint: the "active" object, other fields ignored.
        String licenses = "{\"active\":{\"issuedTo\":\"Example Builds Ltd\",\"edition\":\"team\"},\"history\":[]}";

        assertThat(LicenseFormatter.format(mapper.treeToValue(mapper.readTree(licenses).get("active"), LicenseFileDetails.class)))
            .isEqualTo("Issued to: Example Builds Ltd");
        // With no "active" field, get returns null and the formatter reports that no license is
        // active.
        assertThat(LicenseFormatter.format(mapper.treeToValue(mapper.readTree("{}").get("active"), LicenseFileDetails.class)))
            .isEqualTo("No active license");
    }
}
