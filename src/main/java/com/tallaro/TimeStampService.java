/*
 * Builds an RFC 3161 request over a digest of the content, posts it to the time-stamp server and
 * returns the token from the checked response. The digest algorithm is given as an OID and serves
 * both as the MessageDigest name and as the request's hash algorithm, so the provider must accept
 * the OID as an algorithm name.
 */
package com.tallaro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/** Gets RFC 3161 time-stamp tokens over HTTP from the time-stamp server at the given address. */
public class TimeStampService {
    private final String address;
    private final String digestOid;
    private final boolean certReq;

    public TimeStampService(String address, String digestOid, boolean certReq) {
        this.address = address;
        this.digestOid = digestOid;
        this.certReq = certReq;
    }

    public TimeStampToken getTimeStampTokenByte(byte[] content) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        byte[] digest = MessageDigest.getInstance(digestOid).digest(content);
        // The nonce is a random number from 0 to 2^64 − 1, and validate later requires the
        // response to carry it back.
        TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(digestOid), digest,
                new BigInteger(64, new SecureRandom()));

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        // Any HTTP status other than 200 fails before the body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("Time-stamp server answered " + connection.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // The loop ends at end of stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }

        TimeStampResponse response = new TimeStampResponse(body.toByteArray());
        // Checks the status, the nonce, the digest and the certificate request against the request.
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        // validate lets a response without a token pass when its status is not granted, so a
        // refusal arrives here as null.
        if (token == null) {
            throw new Exception("Time-stamp refused: " + response.getStatusString());
        }
        return token;
    }
}
