package de.norlalin.htd.android.lib.s3d;

/**
 * Told how a 3-D Secure authorisation page is doing: its loading progress, the MD and PaRes values
 * it posts back to the term URL (acsUrl) when the card holder is done, or a loading error.
 */
public interface AuthorizationListener {

    void onAuthorizationProgress(int newProgress);

    void onAuthorizationCompleted(String md, String paRes, String acsUrl);

    void onAuthorizationError(int errorCode, String description, String failingUrl);
}
