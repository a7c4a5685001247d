/*
 * Resolves a lowercase hex SHA-256 fingerprint of the first signer's certificate in an APK file on
 * disk. The platform package manager is tried first. It loads archive package info with signing
 * flags chosen by SDK level, picks a non-empty signer array, parses its first Signature as X.509
 * and hashes the DER encoding. If that yields nothing, apksig verifies the file and its first
 * signer certificate is hashed. Each path logs and turns exceptions into null, so callers see only
 * a hash string or null.
 */
package me.selvenia.nsignage.manager.update

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log

import com.android.apksig.ApkVerifier

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Extracts the APK **signing certificate** as a lowercase hex **SHA-256** of the DER-encoded X.509 leaf.
 */
object ApkSigningCertificateExtractor {
    private const val TAG = "ApkSigningCert"

    /**
     * Returns lowercase hex SHA-256 of the **first** signer’s leaf certificate DER, or null if unavailable.
     * Prefers [PackageManager] archive info; falls back to apksig parsing.
     */
    fun firstSignerCertSha256Hex(context: Context, apkPath: String): String? {
        // A null here, including one caused by a caught exception, falls through to the apksig
        // path.
        certFromPackageManager(context, apkPath)?.let { 
            Log.d(TAG, "Signing cert resolved via PackageManager")
            return it 
        }
        certFromApkSig(File(apkPath))?.let { 
            Log.d(TAG, "Signing cert resolved via apksig")
            return it 
        }
        Log.w(TAG, "Could not extract signing certificate from apkPath=$apkPath")
        return null
    }

    private fun certFromPackageManager(context: Context, apkPath: String): String? =
        try {
            // Null archive info (for example, an unparsable file) or no signatures ends this path
            // without throwing.
            val pi = loadArchivePackageInfo(context, apkPath) ?: return null
            val sigs = extractSignatures(pi) ?: return null
            sigs.firstOrNull()?.let { certSha256HexFromSignature(it) }
        } catch (e: Exception) {
            Log.d(TAG, "PackageManager signing cert extraction failed", e)
            null
        }

    private fun extractSignatures(pi: PackageInfo): Array<Signature>? {
        // On API 28 and later, signingInfo replaces the deprecated signatures field. Current
        // content signers win, and signingCertificateHistory is used only when apkContentsSigners
        // is null or empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = pi.signingInfo ?: return null
            val signers: Array<Signature>? = si.apkContentsSigners?.takeIf { it.isNotEmpty() }
            if (signers != null) return signers
            return si.signingCertificateHistory?.takeIf { it.isNotEmpty() }
        }
        @Suppress("DEPRECATION")
        val sigs = pi.signatures
        // An empty array is normalized to null, so the caller's single null check covers both
        // cases.
        return if (sigs != null && sigs.isNotEmpty()) sigs else null
    }

    private fun certSha256HexFromSignature(sig: Signature): String? =
        try {
            val cf = CertificateFactory.getInstance("X509")
            val der = sig.toByteArray()
            val cert = cf.generateCertificate(ByteArrayInputStream(der)) as X509Certificate
            // The hash is taken over the parsed certificate's DER encoding, not the raw Signature
            // bytes.
            sha256Hex(cert.encoded)
        } catch (e: Exception) {
            Log.d(TAG, "Could not parse Signature as X509 certificate", e)
            null
        }

    private fun certFromApkSig(apk: File): String? =
        try {
            // Any exception thrown while reading or verifying the file is caught below and becomes
            // null.
            val result = ApkVerifier.Builder(apk).build().verify()
            val chain = result.signerCertificates
            chain.firstOrNull()?.let { sha256Hex(it.encoded) }
        } catch (e: Exception) {
            Log.d(TAG, "apksig signing cert extraction failed", e)
            null
        }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes exactly two lowercase hex digits (byte -1 gives "ff", byte 10 gives
        // "0a"), so a 32-byte digest yields 64 characters.
        return digest.joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Loads archive package info via [PackageManager.getPackageArchiveInfo] with signing data and meta-data,
     * and sets [ApplicationInfo.sourceDir] and [ApplicationInfo.publicSourceDir] to the APK path.
     */
    fun loadArchivePackageInfo(context: Context, apkPath: String): PackageInfo? {
        // The signing flag matches what extractSignatures reads on the same SDK level.
        // GET_META_DATA is OR-ed in so that manifest meta-data is also returned.
        val flags =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }) or PackageManager.GET_META_DATA
        val pi =
            context.packageManager.getPackageArchiveInfo(
                apkPath,
                flags,
            ) ?: return null
        // Archive-parsed info does not point at the file, so both source paths are set to let
        // resources such as the label and icon load from it.
        pi.applicationInfo?.apply {
            sourceDir = apkPath
            publicSourceDir = apkPath
        }
        return pi
    }
}
