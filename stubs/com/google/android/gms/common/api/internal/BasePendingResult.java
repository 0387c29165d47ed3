// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import api.ApiResult;
import client.ApiClient;
import client.ResultForwarder;
import signin.StatusResult;

/** A call's pending result: u0 sets it once, and the forwarders waiting on it are told. */
public abstract class BasePendingResult {
   private final List<ResultForwarder> forwarders = new ArrayList<>();
   private Object result;
   private boolean ready;

   public BasePendingResult(ApiClient client) {
   }

   /** The result for a failed call with this status. */
   public abstract ApiResult r0(Status status);

   public final void u0(Object result) {
      List<ResultForwarder> waiting;
      synchronized (this) {
         if (this.ready) {
            throw new IllegalStateException("Result already set");
         }
         this.result = result;
         this.ready = true;
         waiting = new ArrayList<>(this.forwarders);
         this.forwarders.clear();
      }
      for (ResultForwarder forwarder : waiting) {
         forwarder.onResult(result);
      }
   }

   public final void addForwarder(ResultForwarder forwarder) {
      Object done;
      synchronized (this) {
         if (!this.ready) {
            this.forwarders.add(forwarder);
            return;
         }
         done = this.result;
      }
      forwarder.onResult(done);
   }

   /** The status of a result: the result itself, or the status it carries. */
   public static Status statusOf(Object result) {
      if (result instanceof Status) {
         return (Status) result;
      }
      return ((StatusResult) result).status;
   }
}
