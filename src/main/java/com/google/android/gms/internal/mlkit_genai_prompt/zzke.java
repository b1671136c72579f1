/*
 * Wraps a list of zzjz function declarations and converts it to a zzdr. zzb turns a null list into
 * an empty one, zza is a shared empty instance, and zzc converts each declaration in order into a
 * zzdp-built entry with its name, description and two optional schemas.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import java.util.List;

/** Holds a list of function declarations and converts them to zzdr. */
public abstract class zzke {
  public abstract zzof zza();

  static {
    zzke.class.getSimpleName();
  }

  public static final zzke zza = zzke.zzb(zzof.zzk());

  zzke() {}

  public static zzke zzb(List functionDeclarations) {
    // Null input becomes the empty list, so zzc never iterates over a null.
    zzof list = functionDeclarations == null ? zzof.zzk() : zzof.zzq(functionDeclarations);
    return new zzjt(list);
  }

  public final zzdr zzc() {
    zzob listBuilder = new zzob();
    final List functionDeclarations = zza();
    int i = 0;
    final int length = functionDeclarations.size();
    while (i < length) {
      zzjz functionDeclaration = (zzjz) functionDeclarations.get(i);
      zzkd parameters = functionDeclaration.zzc();
      zzkd responseSchema = functionDeclaration.zzd();
      zzdn builder = zzdp.zza();
      String name = functionDeclaration.zza();
      builder.zza(name);
      String description = functionDeclaration.zzb();
      builder.zzb(description);
      zzcw responseSchemaValue = null;
      // A missing schema is passed on as null, and a present one is converted by its zzu().
      zzcw parametersValue = parameters == null ? null : parameters.zzu();
      builder.zzc(parametersValue);
      if (responseSchema != null) {
        responseSchemaValue = responseSchema.zzu();
      }
      builder.zzd(responseSchemaValue);
      listBuilder.zzd(builder.zze());
      i++;
    }
    zzof functionDeclarationsProto = listBuilder.zze();
    return new zzdr(functionDeclarationsProto);
  }
}
