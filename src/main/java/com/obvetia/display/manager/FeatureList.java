package com.obvetia.display.manager;

import android.content.Context;

import com.obvetia.display.system.Feature;
import com.obvetia.display.system.Version;

import java.util.List;

public class FeatureList {
    /**
     * get feature list supported by vendor that can be controlled
     * @param context {@link Context} for bind internal service
     * @return descriptions of feature
     */
    public static List<Feature> getSupportedFeatures(Context context) {
        try {
            List<Feature> features = ServiceImpl
                    .getBinder(context)
                    .getSupportedFeatureList(Version.get());
            // Each Feature gets the binder injected so that its own calls can reach the service.
            // getBinder is called once per feature.
            features.forEach(feature -> feature.injectService(ServiceImpl.getBinder(context)));
            return features;
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
