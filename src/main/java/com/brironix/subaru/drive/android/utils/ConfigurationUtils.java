package com.brironix.subaru.drive.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {

	/**
	 * The X.500 principal used when signed with the Android debug certificate.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	
	/**
	 * Private so that it can be cached.
	 */
	private static Boolean _isDevelopmentBuild = null;

	/**
	 * Returns true if the app has no signatures, is signed with a known development
	 * signature or with the Android debug certificate.
	 * 
	 * This method caches its result.
	 */
	public static boolean isDevelopmentBuild(Context context) { 
		
		// Use the cached value
		if (_isDevelopmentBuild == null) {
			try {
				// Get the signature headers
				final Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
				// Missing or empty signatures count as a development build.
				if (signatures == null || signatures.length == 0) {
					_isDevelopmentBuild = true;
				} 
				else {
					for (Signature sig : signatures) {
						// A known development signature
						if (sig.hashCode() == 348984625) {
							_isDevelopmentBuild = true;
							break;
						}

						try {
							// Reads the signature as an X.509 certificate and compares its subject
							// with the debug principal.
							final boolean hasDebugCert = ((X509Certificate) CertificateFactory
									.getInstance("X.509").generateCertificate(
											new ByteArrayInputStream(sig
													.toByteArray())))
									.getSubjectX500Principal().equals(DEBUG_DN);
							if (hasDebugCert) {
								// Signed with the debug certificate
								_isDevelopmentBuild = true;
								break;
							}
						}
						catch (CertificateException e) {
							// Not a readable certificate, check the next signature
						}
					}
				}
				
				// Still null means no signature matched.
				if (_isDevelopmentBuild == null) {
					// It didn't match any values
					_isDevelopmentBuild = false;
				}
			} 
			catch (PackageManager.NameNotFoundException e) {
				// Assume it's an official version
				_isDevelopmentBuild = false;
			}
		}

		// The cache is a static field with no locking; two threads can both compute it, but they
		// reach the same result.
		return _isDevelopmentBuild;
	}

}
