/*
 * STAND-IN for the NSDL eSign SDK's activity, which no registry serves. It does not reach the
 * signing service: it reads the eSign request XML (extra msg), env and returnUrl, and finishes
 * RESULT_OK with the extra signedResponse, an eSign response computed from the request: its txn,
 * a status, and the request's SHA-256 in Base64 as the signature.
 */
package com.nsdl.egov.esignaar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParser;

public class NsdlEsignActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String request = getIntent().getStringExtra("msg");
        String txn = transaction(request);
        String status = txn == null ? "0" : "1";
        String response = "<EsignResp ver=\"2.1\" status=\"" + status + "\" txn=\"" + (txn == null ? "" : txn)
                + "\" env=\"" + getIntent().getStringExtra("env")
                + "\" returnUrl=\"" + getIntent().getStringExtra("returnUrl") + "\">"
                + "<Signatures><DocSignature id=\"1\" sigHashAlgorithm=\"SHA256\">" + sha256(request)
                + "</DocSignature></Signatures></EsignResp>";
        setResult(RESULT_OK, new Intent().putExtra("signedResponse", response));
        finish();
    }

    /** The txn attribute of the request's root element, or null. */
    private static String transaction(String request) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(request));
            while (parser.next() != XmlPullParser.START_TAG) {
                // skip the prolog
            }
            return parser.getAttributeValue(null, "txn");
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha256(String request) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(request).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
