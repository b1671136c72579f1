/*
 * Represents a typed value of one of seven kinds: string, boolean, int, double, list, long or
 * string-keyed map. Static factories wrap a single value, and zzp builds one from a zzdi by its
 * kind code, recursing into list elements and map values. zzq goes the other way, producing a zzdi
 * whose kind is zzb() minus one and whose map entries are also written into a Bundle.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Typed value (string, boolean, int, double, list, long or map) convertible to and from zzdi. */
public abstract class zzjv {
  public abstract int zzb();

  public abstract boolean zza();

  public abstract int zzd();

  public abstract long zzf();

  public abstract double zzc();

  public abstract String zzh();

  public abstract zzof zze();

  public abstract zzoi zzg();

  public static zzjv zzj(boolean b) {
    return new zzjc(b);
  }

  public static zzjv zzk(int i) {
    return new zzje(i);
  }

  public static zzjv zzn(long l) {
    return new zzjg(l);
  }

  public static zzjv zzl(double d) {
    return new zzjd(d);
  }

  /**
   * String, list and map values are built by zzjk; lists and maps first pass through zzof.zzq or
   * zzoi.zzd.
   */
  public static zzjv zzi(String s) {
    return zzjk.zza(s);
  }

  public static zzjv zzm(List list) {
    return zzjk.zzb(zzof.zzq(list));
  }

  public static zzjv zzo(Map map) {
    return zzjk.zzc(zzoi.zzd(map));
  }

  public static zzjv zzp(zzdi protoValue) {
    // The kind codes are 0 string, 1 boolean, 2 int, 3 double, 4 list, 5 long and 6 map; any other
    // code throws IllegalArgumentException.
    switch (protoValue.zzb()) {
      case 0:
        return zzjk.zza(protoValue.zzc());
      case 1:
        return new zzjc(protoValue.zzd());
      case 2:
        return new zzje(protoValue.zze());
      case 3:
        return new zzjd(protoValue.zzf());
      case 5:
        return new zzjg(protoValue.zzh());
      case 4:
        zzob valuesBuilder = new zzob();
        final List protoList = protoValue.zzg();
        int i = 0;
        final int n = protoList.size();
        while (i < n) {
          // Each element is converted by recursion, so lists nested inside lists or maps convert
          // at any depth.
          valuesBuilder.zzd(zzp((zzdi) protoList.get(i)));
          i++;
        }
        return zzjk.zzb(zzof.zzq(valuesBuilder.zze()));
      case 6:
        zzoh mapBuilder = new zzoh();
        final zzoi protoMap = protoValue.zzi();
        // A null map yields an empty map value instead of an exception.
        if (protoMap != null) {
          Iterator iterator = protoMap.entrySet().zza_3();
          while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            mapBuilder.zza((String) entry.getKey(), zzp((zzdi) entry.getValue()));
          }
        }
        return zzjk.zzc(zzoi.zzd(mapBuilder.zzc()));
      default:
        int kind = protoValue.zzb();
        throw new IllegalArgumentException("Unsupported value kind: " + kind);
    }
  }

  public final zzdi zzq() {
    // zzb() runs one above the zzdi kind: a zzb() of 2 lands in case 1, the boolean kind, and the
    // default case produces kind 6.
    switch (zzb() - 1) {
      case 0: {
        String string = zzh();
        Object ignored = zzdi.zza;
        zzof emptyList = zzof.zzk();
        // Slots the kind does not use get fixed defaults: an empty string, false, 0, 0.0, an empty
        // list, 0L and a null Bundle.
        return new zzdi(0, string, false, 0, 0.0, emptyList, 0L, null);
      }
      case 1: {
        boolean value = zza();
        Object ignored = zzdi.zza;
        zzof emptyList = zzof.zzk();
        return new zzdi(1, "", value, 0, 0.0, emptyList, 0L, null);
      }
      case 2: {
        int value = zzd();
        Object ignored = zzdi.zza;
        zzof emptyList = zzof.zzk();
        return new zzdi(2, "", false, value, 0.0, emptyList, 0L, null);
      }
      case 3: {
        double value = zzc();
        Object ignored = zzdi.zza;
        zzof emptyList = zzof.zzk();
        return new zzdi(3, "", false, 0, value, emptyList, 0L, null);
      }
      case 4: {
        zzob builder = new zzob();
        final List list = zze();
        int i = 0;
        final int n = list.size();
        while (i < n) {
          builder.zzd(((zzjv) list.get(i)).zzq());
          i++;
        }
        zzof protos = builder.zze();
        Object ignored = zzdi.zza;
        return new zzdi(4, "", false, 0, 0.0, protos, 0L, null);
      }
      case 5: {
        long value = zzf();
        Object ignored = zzdi.zza;
        zzof emptyList = zzof.zzk();
        return new zzdi(5, "", false, 0, 0.0, emptyList, value, null);
      }
      default: {
        zzoh mapBuilder = new zzoh();
        // Values are converted to zzdi first, so the Bundle below is filled from the converted
        // entries.
        Iterator iterator = zzg().entrySet().zza_3();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          mapBuilder.zza((String) entry.getKey(), ((zzjv) entry.getValue()).zzq());
        }
        zzoi protoMap = mapBuilder.zzc();
        Object ignored = zzdi.zza;
        zzof emptyList = zzof.zzk();
        zzoi protoMapCopy = zzoi.zzd(protoMap);
        // The map kind carries its entries in a Bundle.
        Bundle bundle = new Bundle();
        Iterator bundleIterator = protoMapCopy.entrySet().zza_3();
        while (bundleIterator.hasNext()) {
          Map.Entry entry = (Map.Entry) bundleIterator.next();
          // zzac.zza writes each converted value into the Bundle under its key.
          zzac.zza((zzdi) entry.getValue(), bundle, (String) entry.getKey());
        }
        return new zzdi(6, "", false, 0, 0.0, emptyList, 0L, bundle);
      }
    }
  }
}
