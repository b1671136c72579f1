package com.google.android.gms.internal.mlkit_genai_prompt;

/** Message with two int fields. */
public final class zzkg extends zzbaa implements zzbaz {
  static final zzkg zzf;

  private int zzb;
  private int zzd;
  private int zze;

  // Dispatches on operation - 1: 2 builds the message info, 3 a new instance, 4 a builder, 5 returns the default instance.
  @Override
  protected final Object zzb(int operation, Object instance, Object defaultInstance) {
    switch (operation - 1) {
      case 2:
        final Object[] args = {"", "", ""};
        String pattern = "";
        return zzQ(zzf, pattern, args);
      case 3:
        return new zzkg();
      case 4:
        return new zzkf(null);
      case 5:
        return zzf;
    }
    return null;
  }

  private zzkg() {}

  public final int zza() {
    return zzd;
  }

  public final int zzc() {
    return zze;
  }

  static {
    zzf = new zzkg();
    zzbaa.zzP(zzkg.class, zzf);
  }
}
