/*
 * Gives remote clients configuration checks: probing a ticket web service or a redundant peer,
 * reading license details, comparing licensed and actual interface counts, and refreshing the live
 * statistics persister.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.Pair;
import com.melraro.nms.common.licensing.Licenses;
import com.melraro.nms.server.licensing.LicenseValidator;
import com.melraro.nms.server.webservice.alertTicket.AlertTicketWebservice;
import com.melraro.nms.server.webservice.alertTicket.GenericTicketWebservice;
import com.melraro.nms.server.webservice.redundant.RedundantWebServiceClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class ConfigServiceBean implements ConfigServiceRemote {

    @EJB(name = "EntityServiceLocal", beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    /**
     * Tries the generic ticket client first and falls back to the alert ticket client only if that
     * test fails, so either kind of endpoint counts as reachable.
     */
    public boolean createTicketTest(String ticketUrl) throws MalformedURLException, UnknownHostException {
        boolean testResult = new GenericTicketWebservice(ticketUrl, 0L, null).test();
        if (!testResult) {
            testResult = new AlertTicketWebservice(ticketUrl, 0L, null).test();
        }
        return testResult;
    }

    public boolean redundantTest(String host, int port) throws UnknownHostException, MalformedURLException, IOException {
        RedundantWebServiceClient client = new RedundantWebServiceClient(host, port);
        return client.test();
    }

    public Map<String, Object> getLicenseDetails() {
        return LicenseValidator.validate();
    }

    @SuppressWarnings("unchecked")
    public Pair<Integer, Integer> getInterfacesCount() {
        Integer maxCount = (Integer) LicenseValidator.validate().get(Licenses.LICENSE_INTERFACE_COUNT);
        Integer count = -1;
        if (maxCount != null) {
            List<Number> result = entityService.executeNativeQuery(Licenses.INTERFACE_COUNT_QUERY, null, null);
            // The count query is expected to return one numeric row; only its first element is
            // read.
            count = result.get(0).intValue();
        } else {
            maxCount = -1;
        }
        return Pair.of(maxCount, count);
    }

    public String getName() {
        return "ConfigServiceRemote";
    }
    
	public void refreshLiveStatsPersister() {
		LiveStatsPersister.getInstance().refresh();
	}

}
