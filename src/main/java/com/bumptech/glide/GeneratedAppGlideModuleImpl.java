package com.bumptech.glide;

import android.content.Context;
import java.util.Collections;
import java.util.Set;
import me.selvenia.nsignage.manager.glidebypasser.UnsafeGlideModule;

/**
 * The class Glide's annotation processor generates for the app's @GlideModule; Glide.get() loads it
 * by this name. This build has no annotation processing for Kotlin, so it is written out here.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final UnsafeGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new UnsafeGlideModule();
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }
}
