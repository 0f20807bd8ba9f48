/*
 * Pairs the id of a blacklisted finding with optional blacklist details, and turns the pair into
 * JSON text and back through JsonUtils; both fields are set once in a constructor.
 */
package com.melnevo.index.repository.git.gerrit;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

public class BlacklistedFindingWithInfo {

    private final String blacklistedFindingId;

    private final Optional<FindingBlacklistInfo> blacklistInfo;

    public BlacklistedFindingWithInfo(String blacklistedFindingId) {
        this.blacklistedFindingId = blacklistedFindingId;
        this.blacklistInfo = Optional.empty();
    }

    /**
     * info must not be null, because Optional.of throws NullPointerException on null; use the
     * one-argument constructor when there are no details.
     */
    public BlacklistedFindingWithInfo(String blacklistedFindingId, FindingBlacklistInfo info) {
        this.blacklistedFindingId = blacklistedFindingId;
        this.blacklistInfo = Optional.of(info);
    }

    /**
     * Reverses serialize by parsing the JSON text with JsonUtils, which can throw
     * SolmeRioException.
     */
    public static BlacklistedFindingWithInfo fromString(String serialized) throws SolmeRioException {
        return JsonUtils.deserializeFromJsonWithNullCheck(serialized, BlacklistedFindingWithInfo.class);
    }

    public String serialize() {
        return JsonUtils.serializeToJSON(this);
    }

    public String getFindingId() {
        return blacklistedFindingId;
    }

    public Optional<FindingBlacklistInfo> getBlacklistInfo() {
        return blacklistInfo;
    }
}
