package com.alipay.sdk.app.k;

import android.content.Context;
import android.text.TextUtils;

import b.b.g.f.f.c_2;
import b.b.g.j.h;

import java.io.IOException;

final class b_2 implements Runnable {
   final Context a;
   final String b_4;

   b_2(Context context, String string) {
      this.a = context;
      this.b_4 = string;
   }

   public final void run() {
      c_2 statisticSwitch = new c_2();
      try {
         String statisticRecord = h.d(this.a, "alipay_cashier_statistic_record", null);
         // The stored record is removed only when it is non-empty and statisticSwitch.a returns
         // non-null; any throwable leaves it for the next run.
         if(!TextUtils.isEmpty(statisticRecord) && statisticSwitch.a(this.a, statisticRecord) != null) {
            h.b(this.a, "alipay_cashier_statistic_record");
         }
      } catch (Throwable ignored) {
         ;
      }

      try {
         // keeps the IOException handler below reachable for the compiler
         if(false) {
            throw (IOException) null;
         }
         if(!TextUtils.isEmpty(this.b_4)) {
            statisticSwitch.a(this.a, this.b_4);
         }
      } catch (IOException e) {
         h.c(this.a, "alipay_cashier_statistic_record", this.b_4);
      } catch (Throwable ignored) {
         ;
      }

   }
}
