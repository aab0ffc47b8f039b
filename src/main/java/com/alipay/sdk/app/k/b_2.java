/*
 * Runs two independent attempts: it fetches an earlier value under the key through h.d and hands
 * it to c_2.a, then hands the current record to c_2.a, and passes the record with the key to h.c
 * only on IOException.
 */
package com.alipay.sdk.app.k;

import android.content.Context;
import android.text.TextUtils;

import b.b.g.f.f.c_2;
import b.b.g.j.h;

import java.io.IOException;

final class b_2 implements Runnable {
   final Context context;
   final String record;

   b_2(Context context, String record) {
      this.context = context;
      this.record = record;
   }

   public final void run() {
      c_2 statisticSwitch = new c_2();
      try {
         String statisticRecord = h.d(this.context, "alipay_cashier_statistic_record", null);
         // h.b is called only when the earlier value is non-empty and c_2.a returns non-null; any
         // Throwable is swallowed so the second step still runs.
         if(!TextUtils.isEmpty(statisticRecord) && statisticSwitch.a(this.context, statisticRecord) != null) {
            h.b(this.context, "alipay_cashier_statistic_record");
         }
      } catch (Throwable ignored) {
      }

      try {
         // keeps the IOException handler below reachable for the compiler
         if(false) {
            throw (IOException) null;
         }
         // A null or empty record skips c_2.a, so h.c is never reached for it.
         if(!TextUtils.isEmpty(this.record)) {
            statisticSwitch.a(this.context, this.record);
         }
      } catch (IOException e) {
         h.c(this.context, "alipay_cashier_statistic_record", this.record);
      } catch (Throwable ignored) {
      }

   }
}
