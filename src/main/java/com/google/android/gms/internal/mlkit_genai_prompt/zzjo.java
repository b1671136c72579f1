/*
 * Keeps a function declaration's name, description, parameter schema and response schema in final
 * fields set once by the constructor and returned by the zzjz accessors. Equality, hashing and the
 * text form all cover the four fields, and a null description or schema is handled as its own
 * value.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

/** Immutable function declaration: name, description, parameter schema and response schema. */
final class zzjo extends zzjz {
  private final String zza;
  private final String zzb;
  private final zzkd zzc;
  private final zzkd zzd;

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof zzjz) {
      zzjz that = (zzjz) obj;
      // Reads the other side through its accessors, so any zzjz with matching fields is equal, not
      // only a zzjo; a null field matches only null.
      return zza.equals(that.zza()) && (zzb == null ? that.zzb() == null : zzb.equals(that.zzb())) && (zzc == null ? that.zzc() == null : zzc.equals(that.zzc())) && (zzd == null ? that.zzd() == null : zzd.equals(that.zzd()));
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Each step multiplies by 1000003 and then XORs one field's hash, with null counting as 0.
    int h = 1;
    h *= 1000003;
    h ^= zza.hashCode();
    h *= 1000003;
    h ^= (zzb == null) ? 0 : zzb.hashCode();
    h *= 1000003;
    h ^= (zzc == null) ? 0 : zzc.hashCode();
    h *= 1000003;
    h ^= (zzd == null) ? 0 : zzd.hashCode();
    return h;
  }

  @Override
  public final String toString() {
    zzkd responseSchema = this.zzd;
    zzkd parameters = this.zzc;
    return "FunctionDeclaration{name=" + zza + ", description=" + zzb + ", parameters=" + String.valueOf(parameters) + ", responseSchema=" + String.valueOf(responseSchema) + "}";
  }

  zzjo(String name, String description, zzkd parameters, zzkd responseSchema, byte[] unused) {
    this.zza = name;
    this.zzb = description;
    this.zzc = parameters;
    this.zzd = responseSchema;
  }

  @Override
  public final String zza() {
    return zza;
  }

  @Override
  public final String zzb() {
    return zzb;
  }

  @Override
  public final zzkd zzc() {
    return zzc;
  }

  @Override
  public final zzkd zzd() {
    return zzd;
  }
}
