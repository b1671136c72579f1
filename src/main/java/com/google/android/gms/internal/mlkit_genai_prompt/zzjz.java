package com.google.android.gms.internal.mlkit_genai_prompt;

/** Function declaration: name, description, parameter schema and response schema. */
public abstract class zzjz {
  static {
    zzjz.class.getSimpleName();
  }

  zzjz() {}

  public abstract String zza();

  public abstract String zzb();

  public abstract zzkd zzc();

  public abstract zzkd zzd();

  public static zzjy zze() {
    return new zzjn();
  }
}
