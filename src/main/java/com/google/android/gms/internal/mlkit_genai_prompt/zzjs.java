/*
 * Keeps one function schema as 19 final fields: an int data type plus optional format,
 * description, property container, required and enum lists, nullability, item schema, count,
 * numeric and length bounds, pattern, anyOf list and title. The constructor sets every field once,
 * and the zzkd accessors return them unchanged. Every field but the int may hold null for unset,
 * and equals, hashCode and toString each walk all 19 fields in the same order.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

/** Immutable function schema: data type, constraints, nested properties and items. */
final class zzjs extends zzkd {
  /**
   * This field is a primitive, so equals compares it with == and hashCode XORs the value itself.
   */
  private final int zza;
  private final String zzb;
  private final String zzc;
  private final zzoi zzd;
  private final zzof zze;
  private final zzof zzf;
  private final Boolean zzg;
  /**
   * The item schema is another zzkd, so schemas nest, and equals and hashCode call the nested
   * schema's own equals and hashCode.
   */
  private final zzkd zzh;
  /**
   * The bounds are boxed so that null can mean no bound; they are stored as given, and nothing
   * checks a minimum against its maximum.
   */
  private final Long zzi;
  private final Long zzj;
  private final Double zzk;
  private final Double zzl;
  private final Long zzm;
  private final Long zzn;
  private final String zzo;
  private final zzof zzp;
  private final Long zzq;
  private final Long zzr;
  private final String zzs;

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof zzkd) {
      zzkd that = (zzkd) obj;
      // Matches any zzkd whose 19 accessors agree; the int is compared by value and each object
      // field by equals, with null equal only to null.
      return zza == that.zza() && (zzb == null ? that.zzb() == null : zzb.equals(that.zzb())) && (zzc == null ? that.zzc() == null : zzc.equals(that.zzc())) && (zzd == null ? that.zzd() == null : zzd.equals(that.zzd())) && (zze == null ? that.zze() == null : zze.equals(that.zze())) && (zzf == null ? that.zzf() == null : zzf.equals(that.zzf())) && (zzg == null ? that.zzg() == null : zzg.equals(that.zzg())) && (zzh == null ? that.zzh() == null : zzh.equals(that.zzh())) && (zzi == null ? that.zzi() == null : zzi.equals(that.zzi())) && (zzj == null ? that.zzj() == null : zzj.equals(that.zzj())) && (zzk == null ? that.zzk() == null : zzk.equals(that.zzk())) && (zzl == null ? that.zzl() == null : zzl.equals(that.zzl())) && (zzm == null ? that.zzm() == null : zzm.equals(that.zzm())) && (zzn == null ? that.zzn() == null : zzn.equals(that.zzn())) && (zzo == null ? that.zzo() == null : zzo.equals(that.zzo())) && (zzp == null ? that.zzp() == null : zzp.equals(that.zzp())) && (zzq == null ? that.zzq() == null : zzq.equals(that.zzq())) && (zzr == null ? that.zzr() == null : zzr.equals(that.zzr())) && (zzs == null ? that.zzs() == null : zzs.equals(that.zzs()));
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Uses the same fold as the declaration class: for each field in order, multiply by 1000003
    // and XOR its hash (0 for null), so the first step gives 1000003 ^ dataType.
    int h = 1;
    h *= 1000003;
    h ^= zza;
    h *= 1000003;
    h ^= (zzb == null) ? 0 : zzb.hashCode();
    h *= 1000003;
    h ^= (zzc == null) ? 0 : zzc.hashCode();
    h *= 1000003;
    h ^= (zzd == null) ? 0 : zzd.hashCode();
    h *= 1000003;
    h ^= (zze == null) ? 0 : zze.hashCode();
    h *= 1000003;
    h ^= (zzf == null) ? 0 : zzf.hashCode();
    h *= 1000003;
    h ^= (zzg == null) ? 0 : zzg.hashCode();
    h *= 1000003;
    h ^= (zzh == null) ? 0 : zzh.hashCode();
    h *= 1000003;
    h ^= (zzi == null) ? 0 : zzi.hashCode();
    h *= 1000003;
    h ^= (zzj == null) ? 0 : zzj.hashCode();
    h *= 1000003;
    h ^= (zzk == null) ? 0 : zzk.hashCode();
    h *= 1000003;
    h ^= (zzl == null) ? 0 : zzl.hashCode();
    h *= 1000003;
    h ^= (zzm == null) ? 0 : zzm.hashCode();
    h *= 1000003;
    h ^= (zzn == null) ? 0 : zzn.hashCode();
    h *= 1000003;
    h ^= (zzo == null) ? 0 : zzo.hashCode();
    h *= 1000003;
    h ^= (zzp == null) ? 0 : zzp.hashCode();
    h *= 1000003;
    h ^= (zzq == null) ? 0 : zzq.hashCode();
    h *= 1000003;
    h ^= (zzr == null) ? 0 : zzr.hashCode();
    h *= 1000003;
    h ^= (zzs == null) ? 0 : zzs.hashCode();
    return h;
  }

  @Override
  public final String toString() {
    zzof anyOf = this.zzp;
    zzkd items = this.zzh;
    zzof enumValues = this.zzf;
    zzof required = this.zze;
    zzoi properties = this.zzd;
    // String concatenation prints unset boxed fields as null, and String.valueOf does the same for
    // the collection and schema fields.
    return "FunctionSchema{dataType=" + zza + ", dataTypeFormat=" + zzb + ", description=" + zzc + ", properties=" + String.valueOf(properties) + ", required=" + String.valueOf(required) + ", enumValues=" + String.valueOf(enumValues) + ", nullable=" + zzg + ", items=" + String.valueOf(items) + ", maxItems=" + zzi + ", minItems=" + zzj + ", minimum=" + zzk + ", maximum=" + zzl + ", minLength=" + zzm + ", maxLength=" + zzn + ", pattern=" + zzo + ", anyOf=" + String.valueOf(anyOf) + ", minProperties=" + zzq + ", maxProperties=" + zzr + ", title=" + zzs + "}";
  }

  /**
   * The arguments follow field order zza to zzs, and several neighbours share a type (two Longs
   * for maxItems and minItems), so a swapped pair still compiles and silently swaps the bounds.
   */
  zzjs(int dataType, String dataTypeFormat, String description, zzoi properties, zzof required, zzof enumValues, Boolean nullable, zzkd items, Long maxItems, Long minItems, Double minimum, Double maximum, Long minLength, Long maxLength, String pattern, zzof anyOf, Long minProperties, Long maxProperties, String title, byte[] unused) {
    this.zza = dataType;
    this.zzb = dataTypeFormat;
    this.zzc = description;
    this.zzd = properties;
    this.zze = required;
    this.zzf = enumValues;
    this.zzg = nullable;
    this.zzh = items;
    this.zzi = maxItems;
    this.zzj = minItems;
    this.zzk = minimum;
    this.zzl = maximum;
    this.zzm = minLength;
    this.zzn = maxLength;
    this.zzo = pattern;
    this.zzp = anyOf;
    this.zzq = minProperties;
    this.zzr = maxProperties;
    this.zzs = title;
  }

  @Override
  public final int zza() {
    return zza;
  }

  @Override
  public final String zzb() {
    return zzb;
  }

  @Override
  public final String zzc() {
    return zzc;
  }

  @Override
  public final zzoi zzd() {
    return zzd;
  }

  @Override
  public final zzof zze() {
    return zze;
  }

  @Override
  public final zzof zzf() {
    return zzf;
  }

  @Override
  public final Boolean zzg() {
    return zzg;
  }

  @Override
  public final zzkd zzh() {
    return zzh;
  }

  /**
   * zzi is maxItems and zzj is minItems, with max first, whereas the pairs zzk/zzl, zzm/zzn and
   * zzq/zzr put the minimum first.
   */
  @Override
  public final Long zzi() {
    return zzi;
  }

  @Override
  public final Long zzj() {
    return zzj;
  }

  @Override
  public final Double zzk() {
    return zzk;
  }

  @Override
  public final Double zzl() {
    return zzl;
  }

  @Override
  public final Long zzm() {
    return zzm;
  }

  @Override
  public final Long zzn() {
    return zzn;
  }

  @Override
  public final String zzo() {
    return zzo;
  }

  @Override
  public final zzof zzp() {
    return zzp;
  }

  @Override
  public final Long zzq() {
    // zzq and zzr are the property-count bounds, minimum then maximum.
    return zzq;
  }

  @Override
  public final Long zzr() {
    return zzr;
  }

  @Override
  public final String zzs() {
    return zzs;
  }
}
