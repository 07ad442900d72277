package com.melraro.nms.server;

import com.melraro.nms.common.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.ejb.Remote;

/**
 * Remote view of the server configuration checks and license details.
 */
@Remote
public interface ConfigServiceRemote extends Service {

    /**
     * A malformed URL or unknown host may surface as the declared exceptions rather than false.
     */
    boolean createTicketTest(String ticketUrl) throws MalformedURLException, UnknownHostException;

    boolean redundantTest(String host, int port) throws UnknownHostException, MalformedURLException, IOException;

    Map<String, Object> getLicenseDetails();

    /**
     * Licensed maximum and current interface count, -1 for both when unlimited.
     */
    Pair<Integer, Integer> getInterfacesCount();

    /**
     * Reloads the set of projects LiveStatsPersister keeps live stats for.
     */
    void refreshLiveStatsPersister();
}
