/*
 * Shadows SigningInfo from API 28 on. Its SigningDetails constructor, from API 33 on, runs the
 * real constructor and then copies the details' signatures and past signing certificates into the
 * inherited shadow state, which is what the shadow's getters report.
 */
package me.selvenia.nsignage;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Keeps the signers the platform builds a SigningInfo from (Robolectric's shadow drops them), e.g. for APK archives. */
@Implements(value = SigningInfo.class, minSdk = 28)
public class ShadowSigningInfoFromDetails extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation(minSdk = 33)
    protected void __constructor__(SigningDetails details) {
        // A shadowed constructor takes the place of the real one, so this call is what still fills
        // in the real SigningInfo's own fields.
        Shadow.invokeConstructor(SigningInfo.class, real, ClassParameter.from(SigningDetails.class, details));
        setSignatures(details.getSignatures());
        setPastSigningCertificates(details.getPastSigningCertificates());
    }
}
