package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.model.conf.SearchHeadClusterCaptainInfo;
import com.splunk.dbx.model.conf.SearchHeadClusterConf;
import com.splunk.dbx.model.conf.ServerInfo;
import com.splunk.dbx.model.repository.ConfigurationRepository;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton that decides whether a task runs on this node when a search head cluster
 * is enabled.
 */
public class SearchHeadClusterCaptainService {

    /**
     * In milliseconds: 2 * 1000 = 2000 ms between captain lookups.
     */
    private static final int NO_CAPTAIN_WAIT_INTERVAL = 2 * 1000;
    public static final Logger logger = LoggerFactory.getLogger(SearchHeadClusterCaptainService.class);
    /**
     * Names currently inside a captain lookup. It is a concurrent set because requests arrive on
     * many threads.
     */
    private static final Set<String> QUEUED_INVOCATIONS = ConcurrentHashMap.newKeySet();
    private SearchHeadClusterCaptainService() {}
    /**
     * Holder idiom: the instance is created on first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class Holder {
        private static final SearchHeadClusterCaptainService INSTANCE = new SearchHeadClusterCaptainService();
    }

    public static SearchHeadClusterCaptainService getInstance() {
        return Holder.INSTANCE;
    }

    Optional<SearchHeadClusterCaptainInfo> getSearchHeadClusterCaptainInfo(
        boolean runningOnNoahWithCloudConf,
        AsyncResponse asyncResponse, SearchHeadClusterConf shcConf,
        ConfigurationRepository<SearchHeadClusterCaptainInfo> captainInfoRepository) {
        Optional<SearchHeadClusterCaptainInfo> captainInfoOptional = Optional.empty();
        //No need for shc check in case of Noah with cloud config
        if (runningOnNoahWithCloudConf) {
            return Optional.empty();
        }
        boolean found = false;
        // Up to 20 tries with a 2 s sleep after each failure, so about 40 s at most before
        // returning empty.
        int attempts = 20;
        //Not Noah, need to know if Search Head Cluster is enabled
        if (shcConf != null && shcConf.isClusterEnabled()) {
            logger.debug("Running in Search Head Cluster");

            while (!found && attempts > 0) {
                try {
                    captainInfoOptional = captainInfoRepository.get(null);
                } catch (Exception ex) {
                    try {
                        logger.debug("No captain present, sleeping for {} secs",
                            NO_CAPTAIN_WAIT_INTERVAL);
                        Thread.sleep(NO_CAPTAIN_WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        logger.error("Thread interrupted", e);
                        // Restores the interrupt flag so code further up can still see the
                        // interruption.
                        Thread.currentThread().interrupt();
                    }
                    attempts--;
                    continue;
                }
                found = true;
                logger.debug("Captain has been found");
            }
            if (!found) {
                asyncResponse.resume(Response.status(Response.Status.TEMPORARY_REDIRECT)
                    .entity("No captain present, sleeping").build());
            }
        }
        return captainInfoOptional;
    }


    /**
     * Determines if execution is enabled on current node based on whether current node is
     * the search head cluster captain or not.
     *
     * @param name - name of the config or task
     * @param runningOnNoahWithCloudConf - node is a Noah node
     * @return whether execution is enabled on current node
     */
    public boolean isExecutionEnabledOnCurrentNode(
        String name,
        AsyncResponse asyncResponse,
        SearchHeadClusterConf shcConf,
        boolean runningOnNoahWithCloudConf,
        ServerInfo serverInfo,
        ConfigurationRepository<SearchHeadClusterCaptainInfo> captainInfoRepository) {
        // A name already waiting in a lookup is refused rather than queued twice.
        if (!QUEUED_INVOCATIONS.add(name)) {
            logger.debug("Entity of name {} is already queued", name);
            return false;
        }
        Optional<SearchHeadClusterCaptainInfo> captainInfoOptional = getSearchHeadClusterCaptainInfo(
            runningOnNoahWithCloudConf, asyncResponse, shcConf, captainInfoRepository);
        if (QUEUED_INVOCATIONS.contains(name)) {
            logger.debug("Removing entity {} from queue", name);
            QUEUED_INVOCATIONS.remove(name);
        }

        // When this flag is set the lookup above returned at once without trying the repository.
        if (runningOnNoahWithCloudConf) {
            logger.debug("Running on Noah Cloud");
            return true;
        }

        // Missing server info or captain info falls back to running here. A node without an
        // enabled cluster always gets empty captain info and so always runs.
        if (serverInfo == null) {
            //Could not load server info
            logger.debug("Server Info Config is missing");
            return true;
        }

        if (captainInfoOptional.isEmpty()) {
            logger.debug("Captain Info is missing");
            // Could not determine if current node is the captain because there was no captain info
            return true;
        }
        // Validate if current node is the captain
        boolean isCaptain = serverInfo.getServerName().equals(captainInfoOptional.get().getLabel());
        logger.debug("Current captain = {}, current node is captain = {}",
            captainInfoOptional.get().getLabel(), isCaptain);
        return isCaptain;
    }
}
