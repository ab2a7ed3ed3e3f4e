/*
 * Downloads an event's data by running thirteen request jobs one after another, with each job's
 * done callback storing its result in a public field of this object. The two competitor jobs and
 * the two vehicle jobs add to shared lists instead of replacing them, so the second job of each
 * pair extends what the first gave. Competitors and each competitor's vehicles are kept unique by
 * id as they are added. When the final membership-filters job reports done, complete() copies
 * everything into the EventState and tells the callback on the JavaFX thread. Progress and
 * messages from the jobs reach the callback only until cancel() is called.
 */
package com.dormerix.timer.state;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.fetch.GetCompetitorsJob;
import com.dormerix.timer.state.fetch.GetDeferredPaymentsJob;
import com.dormerix.timer.state.fetch.GetEventEntriesJob;
import com.dormerix.timer.state.fetch.GetEventJob;
import com.dormerix.timer.state.fetch.GetEventSegmentsJob;
import com.dormerix.timer.state.fetch.GetMembershipFiltersJob;
import com.dormerix.timer.state.fetch.GetMyCompetitorsJob;
import com.dormerix.timer.state.fetch.GetMyManagedVehiclesJob;
import com.dormerix.timer.state.fetch.GetPaymentsJob;
import com.dormerix.timer.state.fetch.GetPenaltiesJob;
import com.dormerix.timer.state.fetch.GetRegistrationsJob;
import com.dormerix.timer.state.fetch.GetRunResultsJob;
import com.dormerix.timer.state.fetch.GetVehiclesJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;

/**
 * Runs the chain of requests that download an event's data. When the download has completed, the results are
 * written into the EventState.
 */
public class AppStateFetchRequest implements SyncRequestContext {
  /**
   * Head of the job chain. It is set in fetch() before the first job runs, and progress reports
   * later ask it for the progress of the whole chain.
   */
  private RequestJob<AppStateFetchRequest, ?> rootJob;
  private final AppRequestCallback callback;

  public UIEvent event;
  public List<UICompetitor> competitors;
  public List<UIEventEntry> entries;
  public List<UIPenalty> penalties;
  public List<UIRunResult> runResults;
  public List<UIVehicle> globalVehicles;
  /**
   * Vehicles per competitor id, filled by addCompetitors from the vehicles nested in each
   * competitor schema. It is created up front so both competitor jobs can add to the same map.
   */
  public Map<ID, List<UIVehicle>> vehiclesByCompetitor = new HashMap<>();
  public List<UIEventSegment> segments;
  public List<UIDeferredPayment> deferredPayments;
  public List<UIPayment> payments;
  public List<UIRegistration> registrations;
  public Map<String, List<Long>> membershipFilters;
  /**
   * Set by cancel(). Once it is true, progress and messages are no longer passed to the callback,
   * and jobs can read it through isCancelled().
   */
  public boolean cancelled = false;
  /**
   * Becomes true only in complete(), after the state has been updated.
   */
  public boolean success = false;
  /**
   * Both the source of the eventId that is fetched and the target that complete() writes the
   * results into.
   */
  public EventState state;

  public AppStateFetchRequest(EventState state, AppRequestCallback callback) {
    this.state = state;
    this.callback = callback;
  }

  @Override
  public void handleFailed() {
    // A failure goes straight to the callback and writes nothing to the state.
    callback.handleFailed();
  }

  /** Create the request jobs and listeners and then run them. */
  public void fetch() {
    var eventJob = new GetEventJob(this, state.eventId);
    var entriesJob = new GetEventEntriesJob(this);
    var runResultsJob = new GetRunResultsJob(this);
    var penaltiesJob = new GetPenaltiesJob(this);
    var segmentsJob = new GetEventSegmentsJob(this);
    var myCompetitorsJobJob = new GetMyCompetitorsJob(this);
    var globalCompetitorsJobJob = new GetCompetitorsJob(this);
    var myManagedVehiclesJob = new GetMyManagedVehiclesJob(this);
    var globalVehicleListJobJob = new GetVehiclesJob(this);
    var deferredPaymentsJob = new GetDeferredPaymentsJob(this);
    var paymentsJob = new GetPaymentsJob(this);
    var registrationsJob = new GetRegistrationsJob(this);
    var membershipFiltersJob = new GetMembershipFiltersJob(this, state.eventId);

    // Most callbacks simply replace their field with the job's result, while the competitor and
    // vehicle callbacks merge into shared collections.
    eventJob.setOnDone(r -> event = r.result);
    entriesJob.setOnDone(r -> entries = r.result);
    runResultsJob.setOnDone(r -> runResults = r.result);
    penaltiesJob.setOnDone(r -> penalties = r.result);
    segmentsJob.setOnDone(r -> segments = r.result);
    myCompetitorsJobJob.setOnDone(r -> addCompetitors(r.result));
    globalCompetitorsJobJob.setOnDone(r -> addCompetitors(r.result));
    myManagedVehiclesJob.setOnDone(r -> addGlobalVehicles(r.result));
    globalVehicleListJobJob.setOnDone(r -> addGlobalVehicles(r.result));
    deferredPaymentsJob.setOnDone(r -> deferredPayments = r.result);
    paymentsJob.setOnDone(r -> payments = r.result);
    registrationsJob.setOnDone(r -> registrations = r.result);
    // This job is last in the chain, so its callback is the one place where the download finishes
    // and the state is written.
    membershipFiltersJob.setOnDone(r -> {
      membershipFilters = r.result;
      complete();
    });

    // Chain the jobs so they run one after another
    List<RequestJob<AppStateFetchRequest, ?>> jobs = List.of(eventJob, entriesJob, runResultsJob, penaltiesJob, segmentsJob, myCompetitorsJobJob, globalCompetitorsJobJob, myManagedVehiclesJob, globalVehicleListJobJob, deferredPaymentsJob, paymentsJob, registrationsJob, membershipFiltersJob);
    // Links each job to the one before it. For jobs A, B and C this gives A.next(B) and B.next(C),
    // and only A is started here.
    RequestJob<AppStateFetchRequest, ?> current = null;
    for (var j : jobs) {
      if (current != null) {
        current.next(j);
      }

      current = j;
    }

    // rootJob must be set before execution starts, because progress reports read it.
    rootJob = jobs.get(0);
    rootJob.timeAndExecute();
  }

  private void addGlobalVehicles(List<UIVehicle> vehicles) {
    // Created on the first call. The second vehicle job's list is then appended as it is, without
    // removing duplicates.
    if (globalVehicles == null) {
      globalVehicles = new ArrayList<>(vehicles.size());
    }

    globalVehicles.addAll(vehicles);
  }

  private void addCompetitors(List<GetCompetitorSchema> schemas) {
    List<UICompetitor> builtGlobal = new ArrayList<>(schemas.size());
    // Holds the raw ids of competitors present before this call. Schemas with those ids are not
    // added again, so the global list does not repeat the user's own competitors.
    Set<Object> alreadyAdded = new HashSet<>();

    // Collect up our initial data.
    if (competitors == null) {
      // This copy will be updated with any competitors we fetch
      competitors = builtGlobal;
    } else {
      // Track which competitors we've already been seeded with
      for (var competitor : competitors) {
        alreadyAdded.add(competitor.getId().id);
      }
    }

    // Make sure we have full competitors and all the vehicles
    for (var schema : schemas) {
      // Hydrate competitors' full details
      if (!alreadyAdded.contains(schema.getId())) {
        competitors.add(new UICompetitor(schema));
      }

      // Hydrated competitors' vehicles (cars)
      if (schema.getVehicles() != null) {
        // The vehicles are merged even when the competitor itself was skipped, so vehicles from
        // both competitor jobs end up under the same id.
        var compId = new ID(schema.getId());

        for (var vehicleSchema : schema.getVehicles()) {
          var vehicles = vehiclesByCompetitor.get(compId);
          if (vehicles == null) {
            // First vehicle seen for this competitor
            vehicles = new ArrayList<>(schema.getVehicles().size());
            vehicles.add(new UIVehicle(vehicleSchema));
            vehiclesByCompetitor.put(compId, vehicles);
          } else {
            // If we already have a vehicle for our competitor, only add the new one if we haven't already encountered it
            boolean found = false;
            // Vehicles are matched by ID. If the first call gave vehicles A and B and the second
            // gives A and C, the list ends as A, B, C.
            var vId = new ID(vehicleSchema.getId());

            for (var checkVehicle : vehicles) {
              if (checkVehicle.getId().equals(vId)) {
                found = true;
                break;
              }
            }

            if (!found) {
              vehicles.add(new UIVehicle(vehicleSchema));
            }
          }
        }
      }
    }
  }

  private void mergeCompetitorVehicles(Map<ID, List<UIVehicle>> otherVehiclesByCompetitor) {
    if (otherVehiclesByCompetitor == null || otherVehiclesByCompetitor.isEmpty()) {
      return;
    }

    for (var entry : otherVehiclesByCompetitor.entrySet()) {
      var competitorId = entry.getKey();
      var otherVehicles = entry.getValue();

      if (otherVehicles == null || otherVehicles.isEmpty()) {
        continue;
      }

      var existingVehicles = vehiclesByCompetitor.get(competitorId);
      if (existingVehicles == null) {
        existingVehicles = new ArrayList<>(otherVehicles.size());
        vehiclesByCompetitor.put(competitorId, existingVehicles);
      }

      var existingIds = new HashSet<ID>(existingVehicles.size());
      for (var existingVehicle : existingVehicles) {
        existingIds.add(existingVehicle.getId());
      }

      for (var otherVehicle : otherVehicles) {
        if (!existingIds.contains(otherVehicle.getId())) {
          existingVehicles.add(otherVehicle);
        }
      }
    }
  }

  private void complete() {
    // Set all the EventState values to the new values
    state.updateState(event, competitors, entries, penalties, runResults, globalVehicles, vehiclesByCompetitor, segments, deferredPayments, payments);
    // Missing registrations or filters become empty collections, so these state fields are not
    // left null after a download.
    state.registrations = registrations != null ? registrations : new ArrayList<>();
    state.membershipFilters = membershipFilters != null ? membershipFilters : new LinkedHashMap<>();
    state.setDefaults();
    success = true;

    // Posted with Platform.runLater so the callback runs on the JavaFX application thread.
    Platform.runLater(callback::success);
  }

  @Override
  public void recalculateBroadcastProgress() {
    if (cancelled) return;

    // Progress is asked of the head job for the whole chain. Calling this before fetch() has set
    // rootJob would throw a NullPointerException.
    var progress = rootJob.getAllProgress();
    System.out.println("Progress " + progress);

    Platform.runLater(() -> callback.setProgress(progress));
  }

  @Override
  public void sendMessage(String message) {
    if (cancelled) return;

    Platform.runLater(() -> callback.sendMessage(message));
  }

  public void cancel() {
    cancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }
}
