/*
 * Drives the signing bridge. The page passes an environment and a request XML, and the host starts
 * the signing activity for a result with request code 100. The signed XML that comes back is
 * posted to the request's responseUrl and also sent to the portal's register.jsp with the session
 * cookie. A request with no responseUrl attribute starts nothing.
 */
package com.fennevex.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nsdl.egov.esignaar.NsdlEsignActivity;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import portal.PortalServer;

public class EsignTest extends AppTest {

    @Test
    public void theSignedResponseIsPostedToTheResponseUrlAndThePortal() throws Exception {
        launch(hostIntent());
        String responseUrl = portal.url("/pdesk/esignResponse.jsp");
        // The responseUrl attribute points at the local portal, so the later POST can be checked
        // against HostWebView.url.
        String xml = "<?xml version=\"1.0\"?><Esign ver=\"2.1\" txn=\"TX-77\" responseUrl=\"" + responseUrl
                + "\"><Docs><InputHash id=\"1\" hashAlgorithm=\"SHA256\">9f86d0</InputHash></Docs></Esign>";
        page().requestForNsdlEsign("PREPROD", xml);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NsdlEsignActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(100, request.requestCode);
        assertEquals(xml, request.intent.getStringExtra("msg"));
        assertEquals("PREPROD", request.intent.getStringExtra("env"));
        assertEquals("com.fennevex.esign", request.intent.getStringExtra("returnUrl"));

        // The signing activity is built from the exact intent the host sent, and its result is
        // handed back by hand because Robolectric does not route results between activities
        // itself.
        Activity esign = Robolectric.buildActivity(NsdlEsignActivity.class, request.intent).setup().get();
        Intent result = shadowOf(esign).getResultIntent();
        shadowOf(activity).receiveResult(request.intent, shadowOf(esign).getResultCode(), result);
        idle();

        String signed = result.getStringExtra("signedResponse");
        assertTrue(signed.contains("txn=\"TX-77\""));
        assertEquals(responseUrl, HostWebView.url);
        // The POST body is form-encoded: the signed XML, URL-encoded, goes under msg, followed by
        // type=M.
        assertEquals("msg=" + URLEncoder.encode(signed, "UTF-8") + "&type=M", HostWebView.data);
        // Only the last request the portal received is checked, and it must carry the same encoded
        // XML and the session cookie.
        PortalServer.Received sent = portal.received.get(portal.received.size() - 1);
        assertEquals("/pdesk/register.jsp", sent.path);
        assertEquals("insertEsignData", sent.params.get("cmdAction"));
        assertEquals(URLEncoder.encode(signed, "UTF-8"), sent.params.get("esignxmlData"));
        assertEquals("JSESSIONID=abc123", sent.cookie);
    }

    @Test
    public void aRequestWithoutResponseUrlStartsNothing() {
        launch(hostIntent());
        page().requestForNsdlEsign("PROD", "<Esign ver=\"2.1\" txn=\"TX-78\"/>");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
