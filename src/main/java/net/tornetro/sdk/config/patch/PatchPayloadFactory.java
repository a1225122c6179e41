/*
 * Injectable singleton that builds a PatchPayload from UBJSON bytes and headers, passing parsing
 * failures on as IOException.
 */
package net.tornetro.sdk.config.patch;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PatchPayloadFactory {
    @Inject
    public PatchPayloadFactory(){}

    public PatchPayload create(byte[] ubjsonBytes, Map<String, List<String>> headers) throws IOException {
        return new PatchPayload(ubjsonBytes, headers);
    }
}
