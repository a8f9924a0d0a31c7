/*
 * Stores a PagerDuty API token entered for the plugin and announces the plugin to PagerDuty. The
 * token is saved, a new random secret is generated and saved, and the token is decoded as a JWT
 * and checked for issuer and issued-at claims. A JWT with issuer JIRA, signed with that secret, is
 * then posted through PagerDutyRequestService. updateAuthToken turns the checked failures into the
 * settings' last error instead of throwing.
 */
package com.evmelin.jira.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.evmelin.jira.PluginSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

@Named("PagerDutyAuthService")
public class PagerDutyAuthService {

	private PluginSettings settings;

	private PagerDutyRequestService requestService;

    private SecureRandom random = new SecureRandom();

	@Inject
	public PagerDutyAuthService(PluginSettings settings, PagerDutyRequestService requestService) {
		this.settings = settings;
		this.requestService = requestService;
	}

	/**
	 * Updates PagerDuty API Token
	 */
	public void updateAuthToken(String token){
		try {
			updateAuthTokenThrows(token);
		} catch (UnsupportedEncodingException e) {
			settings.setLastError("failed to connect to PagerDuty.\n" + e.getMessage());
		} catch (JWTDecodeException e) {
			settings.setLastError("failed to connect to PagerDuty.\n" + e.getMessage());
		} catch (IOException e) {
			settings.setLastError("failed to connect to PagerDuty.\n" + e.getMessage());
		} catch (PagerDutyAccessException e) {
            settings.setLastError(e.getMessage());
        }
	}

	private void updateAuthTokenThrows(String token) throws IOException, JWTDecodeException, PagerDutyAccessException {

		token = token.trim();

		// Token and secret are stored before any check, so they remain saved even when decoding or
		// posting fails. The cleared last error is then replaced only by a failure from this
		// attempt.
		settings.setAuthToken(token);
        settings.setLastError(null);

		// 130 random bits written in base 32, giving at most 26 characters.
		String secret = new BigInteger(130, random).toString(32);
		settings.setSecret(secret);

		DecodedJWT jwt = JWT.decode(token);

		String issuer = jwt.getIssuer();
        Date issuedAt = jwt.getIssuedAt();

        if(issuer == null) {
            throw new PagerDutyAccessException("invalid token. iss must not be empty");
        }

        if(issuedAt == null) {
            throw new PagerDutyAccessException("invalid token. iat must not be empty");
        }

		// Signed with HMAC-SHA256 using the new secret; the post itself is authorised with the
		// stored PagerDuty token as bearer.
		String myToken = JWT.create()
				.withIssuer("JIRA")
				.sign(Algorithm.HMAC256(secret));

		requestService.postAuthToken(myToken);
    }
}
