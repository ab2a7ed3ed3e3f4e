package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRegistrationAddOn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Helper that turns a registrant's entry options, add-ons, deferred payment and
 * segment coverage into the state the pay/add-on UI panel renders.
 *
 * <p>An option is either an <b>entry</b> option ({@code isAddOn} not true) or an
 * <b>add-on</b> ({@code isAddOn == true}). When a deferred payment carries an
 * amount, that amount is used as the entry cost instead of the option costs.
 */
public class PaymentStatusDeterminator
{
    /**
     * Holds the rendered state of one add-on row.
     */
    public record AddOnState(
            EventPaymentOptionSchema option,
            boolean checked,
            boolean disabled)
    {
    }

    private final List<EventPaymentOptionSchema> chargeItems;
    private final int displayTotalCents;
    private final int dpAmountCents;
    private final boolean addOnOnlyCharge;
    private final boolean chargeMode;
    private final List<AddOnState> addOnStates;
    private final Set<Long> paidCoveredSegmentIds;
    private final List<EventPaymentOptionSchema> pendingSegmentCharges;
    private final List<UIEventSegment> uncoveredSegments;

    public PaymentStatusDeterminator(
            List<EventPaymentOptionSchema> options,
            List<UIEventSegment> segments,
            Long entryOptionId,
            boolean entryFeeAlreadyCharged,
            UIDeferredPayment deferredPayment,
            List<UIRegistrationAddOn> addOns,
            Set<Long> preCheckedSlotIds,
            Set<Long> persistedAddOnIds)
    {
        this(options, segments, entryOptionId != null ? List.of(entryOptionId) : List.of(),
                entryFeeAlreadyCharged, deferredPayment, addOns, preCheckedSlotIds, persistedAddOnIds);
    }

    public PaymentStatusDeterminator(
            List<EventPaymentOptionSchema> options,
            List<UIEventSegment> segments,
            List<Long> entryOptionIds,
            boolean entryFeeAlreadyCharged,
            UIDeferredPayment deferredPayment,
            List<UIRegistrationAddOn> addOns,
            Set<Long> preCheckedSlotIds,
            Set<Long> persistedAddOnIds)
    {
        List<EventPaymentOptionSchema> opts = options != null ? options : List.of();
        List<UIRegistrationAddOn> addOnList = addOns != null ? addOns : List.of();
        List<Long> entryOptionIdList = entryOptionIds != null ? entryOptionIds : List.of();
        boolean deferredPaymentCharged = deferredPayment != null && deferredPayment.isCharged();

        // First compute paidCoveredSegmentIds to determine pending segment charges
        this.paidCoveredSegmentIds = computePaidCoveredSegmentIds(opts, entryOptionIdList, addOnList);

        // Determine which segments need new charges (not covered by paid options)
        List<UIEventSegment> tentativeUncoveredSegments =
                computeUncoveredSegments(segments, preCheckedSlotIds, paidCoveredSegmentIds);
        Set<Long> pendingSegmentIds = new HashSet<>();
        for (UIEventSegment seg : tentativeUncoveredSegments)
        {
            // Segments with a null id are never pending and never reported as uncovered.
            if (seg.getId().id != null)
                pendingSegmentIds.add(seg.getId().id);
        }
        this.pendingSegmentCharges = computePendingSegmentCharges(opts, addOnList, pendingSegmentIds);

        // Coverage including pending segment charges, used to compute uncoveredSegments
        Set<Long> uiPaidCoveredSegmentIds = paidCoveredSegmentIds;
        if (paidCoveredSegmentIds != null)
        {
            // Entry or paid non-add-on options with no segment list leave paidCoveredSegmentIds
            // null, meaning everything is already paid; coverage stays null then, so
            // computeUncoveredSegments returns an empty list.
            uiPaidCoveredSegmentIds = new HashSet<>(paidCoveredSegmentIds);
            for (EventPaymentOptionSchema opt : pendingSegmentCharges)
            {
                List<Long> coveredSegmentIds = opt.getSegmentIds();
                if (coveredSegmentIds != null && !coveredSegmentIds.isEmpty())
                {
                    uiPaidCoveredSegmentIds.addAll(coveredSegmentIds);
                }
                else
                {
                    // Unrestricted pending charges implicitly cover every still
                    // uncovered, pre-checked segment once paid.
                    uiPaidCoveredSegmentIds.clear();
                    break;
                }
            }
        }

        // Recompute uncoveredSegments with the updated coverage.
        // Don't show segments as uncovered if pendingSegmentCharges will pay their full cost
        boolean unrestrictedPendingCharge = paidCoveredSegmentIds != null
                && uiPaidCoveredSegmentIds != null
                && uiPaidCoveredSegmentIds.isEmpty()
                && !pendingSegmentCharges.isEmpty();
        this.uncoveredSegments = unrestrictedPendingCharge
                ? List.of()
                : computeUncoveredSegments(segments, preCheckedSlotIds, uiPaidCoveredSegmentIds);
        this.addOnStates = computeAddOnStates(opts, addOnList, persistedAddOnIds);

        // Charge mode triggers on a pending or failed payment, pending segment charges, or
        // (with a charged deferred payment, or no deferred payment and an online entry option)
        // when add-ons are selected or segments are uncovered.
        boolean hasPendingOrFailedPayment =
                deferredPayment != null && (deferredPayment.isPending() || deferredPayment.isFailed());
        // Set before hasSelectedUnpaidAddOns is called below, but that method reads only
        // addOnStates, which must be assigned first.
        this.addOnOnlyCharge = deferredPaymentCharged;
        boolean hasSelectedAddOns = hasSelectedUnpaidAddOns();
        // The && binds tighter than ||, so the add-on/uncovered test only gates the third
        // alternative; a pending or failed payment or any pending segment charge alone turns
        // charge mode on.
        boolean needsCharge = hasPendingOrFailedPayment
                || !this.pendingSegmentCharges.isEmpty()
                || (deferredPaymentCharged || (deferredPayment == null
                && isAnyEntryOptionOnline(opts, entryOptionIdList)))
                && (hasSelectedAddOns || !this.uncoveredSegments.isEmpty());
        this.chargeMode = needsCharge;

        // Display total = entry cost + sum of charge items.
        // When a deferred payment exists, prefer its stored amountCents; otherwise the
        // entry option costs are used unless entryFeeAlreadyCharged.
        int entryCost = 0;
        // A deferred payment amount wins even when entryFeeAlreadyCharged is true; only a charged
        // deferred payment zeroes it below.
        if (deferredPayment != null && deferredPayment.getAmountCents() != null)
        {
            entryCost = deferredPayment.getAmountCents();
        }
        else if (!entryFeeAlreadyCharged && !entryOptionIdList.isEmpty())
        {
            int entryOptionCostCents = 0;
            // Ids with no matching option add nothing; a null cost counts as 0. Costs are summed
            // as int cents, with no overflow check.
            for (Long entryOptionId : entryOptionIdList)
            {
                for (EventPaymentOptionSchema opt : opts)
                {
                    if (Objects.equals(opt.getId(), entryOptionId))
                    {
                        entryOptionCostCents += opt.getCost() != null ? opt.getCost().intValue() : 0;
                        break;
                    }
                }
            }
            entryCost = entryOptionCostCents;
        }
        // Suppress the entry cost if a pending segment charge supersedes the entry option.
        boolean entryCostSuperseded = !deferredPaymentCharged && pendingSegmentCharges.stream()
                .anyMatch(opt -> optionSupersedesEntry(opt, entryOptionIdList, opts));
        // Example: entry option costs 5000 and an unpaid non-add-on option covering a superset of
        // its segments is pending at 7000; dpAmountCents becomes 0 and the total is 7000, not
        // 12000.
        this.dpAmountCents = deferredPaymentCharged || entryCostSuperseded
                ? 0
                : entryCost;

        List<EventPaymentOptionSchema> items = new ArrayList<>();
        for (AddOnState s : this.addOnStates)
        {
            if (s.checked() && !s.disabled())
                items.add(s.option());
        }
        // Checked-but-disabled add-ons are already paid, so only enabled checked ones are billed,
        // followed by pending segment charges in that order.
        items.addAll(this.pendingSegmentCharges);
        this.chargeItems = Collections.unmodifiableList(items);

        int total = this.dpAmountCents;
        for (EventPaymentOptionSchema item : this.chargeItems)
            total += item.getCost() != null ? item.getCost().intValue() : 0;
        this.displayTotalCents = total;
    }

    public Set<Long> getPaidCoveredSegmentIds()
    {
        return paidCoveredSegmentIds;
    }

    public List<EventPaymentOptionSchema> getPendingSegmentCharges()
    {
        return pendingSegmentCharges;
    }

    public List<UIEventSegment> getUncoveredSegments()
    {
        return uncoveredSegments;
    }

    public boolean isChargeMode()
    {
        return chargeMode;
    }

    public List<AddOnState> getAddOnStates()
    {
        return addOnStates;
    }

    public int getDisplayTotalCents()
    {
        return displayTotalCents;
    }

    public List<EventPaymentOptionSchema> getChargeItems()
    {
        return chargeItems;
    }

    /**
     * @return {@code true} when the registrant's deferred payment is already charged.
     */
    public boolean isAddOnOnlyCharge()
    {
        return addOnOnlyCharge;
    }

    /**
     * @return the entry cost in cents that should be billed, or 0 when the
     * deferred payment is already charged or a pending segment charge
     * supersedes the entry option.
     */
    public int getDpAmountCents()
    {
        return dpAmountCents;
    }

    /**
     * Decide whether <code>opt</code> covers a given segment id.
     *
     * <p>Returns {@code true} if <code>opt</code>'s segment list is null,
     * empty, or contains the segment id.
     */
    public static boolean optionCoversSegment(EventPaymentOptionSchema opt, Long segmentId)
    {
        // A null or empty segment list means the option is unrestricted and covers every segment,
        // including a null id.
        List<Long> ids = opt.getSegmentIds();
        if (ids == null || ids.isEmpty())
            return true;
        return ids.contains(segmentId);
    }

    /**
     * Decide whether <code>opt</code> entirely supersedes the registrant's
     * entry option, i.e. paying it grants every segment covered by the
     * entry option.
     */
    public static boolean optionSupersedesEntry(EventPaymentOptionSchema opt, Long entryOptionId, List<EventPaymentOptionSchema> allOptions)
    {
        return optionSupersedesEntry(opt, entryOptionId != null ? List.of(entryOptionId) : List.of(), allOptions);
    }

    public static boolean optionSupersedesEntry(EventPaymentOptionSchema opt, List<Long> entryOptionIds, List<EventPaymentOptionSchema> allOptions)
    {
        if (entryOptionIds == null || entryOptionIds.isEmpty()) return false;
        List<Long> optSegs = opt.getSegmentIds();
        // An unrestricted option supersedes any entry option, even one that is itself unrestricted
        // or not found.
        if (optSegs == null || optSegs.isEmpty())
            return true;
        Set<Long> entryCoveredSegs = new HashSet<>();
        boolean foundEntryOpt = false;
        for (Long entryOptionId : entryOptionIds)
        {
            for (EventPaymentOptionSchema e : allOptions)
            {
                if (Objects.equals(e.getId(), entryOptionId))
                {
                    foundEntryOpt = true;
                    List<Long> entrySegs = e.getSegmentIds();
                    // An unrestricted entry option can only be superseded by an unrestricted
                    // option, handled above.
                    if (entrySegs == null || entrySegs.isEmpty())
                        return false;
                    entryCoveredSegs.addAll(entrySegs);
                    break;
                }
            }
        }
        // When none of the ids match an option, nothing is superseded, rather than the empty set
        // being trivially contained.
        if (!foundEntryOpt)
            return false;
        // Example: entry covers {1,2} and opt covers {1,2,3}, which supersedes; opt covering {1,3}
        // does not.
        return new HashSet<>(optSegs).containsAll(entryCoveredSegs);
    }

    /**
     * Compute the segments to pre-check for a registrant:
     *
     * <ol>
     * <li><b>Entry options</b>: their segment lists are pre-checked; if
     *     any has a null/empty segment list, all segments are pre-checked.</li>
     *
     * <li><b>Registration add-ons</b> referencing options that are not
     *     add-ons: their segment lists are pre-checked; a null/empty
     *     segment list again means all segments.</li>
     * </ol>
     *
     * @param options  The full event payment option list.
     * @param entryOptionId The registrant's entry option id (may be
     *                 <code>null</code>).
     * @param addOns   The registrant's current add-ons.
     *
     * @return null if all segments should be pre-checked; otherwise the set
     * of segment ids to pre-check.
     */
    public static Set<Long> computePreCheckedSegmentIds(
            List<EventPaymentOptionSchema> options, Long entryOptionId, List<UIRegistrationAddOn> addOns)
    {
        return computePreCheckedSegmentIds(
                options, entryOptionId != null ? List.of(entryOptionId) : List.of(), addOns);
    }

    /**
     * A null result stops the scan early; callers must treat null as "all segments" rather than as
     * empty.
     */
    public static Set<Long> computePreCheckedSegmentIds(
            List<EventPaymentOptionSchema> options, List<Long> entryOptionIds, List<UIRegistrationAddOn> addOns)
    {
        List<EventPaymentOptionSchema> opts = options != null ? options : List.of();
        List<UIRegistrationAddOn> addOnList = addOns != null ? addOns : List.of();
        List<Long> entryOptionIdList = entryOptionIds != null ? entryOptionIds : List.of();
        Set<Long> preChecked = new HashSet<>();

        // 1. Entry option.
        for (Long entryOptionId : entryOptionIdList)
        {
            for (EventPaymentOptionSchema opt : opts)
            {
                if (Objects.equals(opt.getId(), entryOptionId))
                {
                    List<Long> entrySegs = opt.getSegmentIds();
                    if (entrySegs == null || entrySegs.isEmpty())
                        return null;
                    preChecked.addAll(entrySegs);
                    break;
                }
            }
        }
        // 2. Registration add-ons that reference non-add-on options.
        for (UIRegistrationAddOn a : addOnList)
        {
            for (EventPaymentOptionSchema opt : opts)
            {
                // Add-on options are skipped here; only non-add-on options bought through a
                // registration add-on pre-check segments.
                if (Objects.equals(opt.getId(), a.getPaymentOptionId()) && !Boolean.TRUE.equals(opt.getIsAddOn()))
                {
                    List<Long> entrySegs = opt.getSegmentIds();
                    if (entrySegs == null || entrySegs.isEmpty())
                        return null;
                    preChecked.addAll(entrySegs);
                    break;
                }
            }
        }
        return preChecked;
    }

    private boolean hasSelectedUnpaidAddOns()
    {
        for (AddOnState s : addOnStates)
        {
            if (s.checked() && !s.disabled())
                return true;
        }
        return false;
    }

    /**
     * Returns null when any entry option, or any paid add-on row referencing a non-add-on option,
     * is unrestricted, meaning all segments are covered. Unpaid add-on rows and true add-on
     * options never add coverage.
     */
    private static Set<Long> computePaidCoveredSegmentIds(
            List<EventPaymentOptionSchema> options, List<Long> entryOptionIds, List<UIRegistrationAddOn> addOns)
    {
        Set<Long> ids = new HashSet<>();
        for (Long entryOptionId : entryOptionIds)
        {
            for (EventPaymentOptionSchema opt : options)
            {
                if (Objects.equals(opt.getId(), entryOptionId))
                {
                    List<Long> segIds = opt.getSegmentIds();
                    if (segIds != null && !segIds.isEmpty())
                    {
                        ids.addAll(segIds);
                    }
                    else
                    {
                        return null;
                    }
                    break;
                }
            }
        }
        for (UIRegistrationAddOn a : addOns)
        {
            // Only rows with paid exactly TRUE count; null is treated as unpaid.
            if (!Boolean.TRUE.equals(a.getPaid()))
                continue;
            for (EventPaymentOptionSchema opt : options)
            {
                if (Objects.equals(opt.getId(), a.getPaymentOptionId()))
                {
                    if (!Boolean.TRUE.equals(opt.getIsAddOn()))
                    {
                        List<Long> segIds = opt.getSegmentIds();
                        if (segIds != null && !segIds.isEmpty())
                        {
                            ids.addAll(segIds);
                        }
                        else
                        {
                            return null;
                        }
                    }
                    break;
                }
            }
        }
        return ids;
    }

    /**
     * Segments that are checked but not covered by a paid option.
     */
    private static List<UIEventSegment> computeUncoveredSegments(
            List<UIEventSegment> segments, Set<Long> checkedIds, Set<Long> paidCoveredSegmentIds)
    {
        // Null coverage means everything is paid, so nothing is uncovered. checkedIds must be
        // non-null when coverage is non-null.
        if (paidCoveredSegmentIds == null)
            return List.of();
        List<UIEventSegment> result = new ArrayList<>();
        for (UIEventSegment seg : segments)
        {
            if (seg.getId().id != null && checkedIds.contains(seg.getId().id) && !paidCoveredSegmentIds.contains(seg.getId().id))
                result.add(seg);
        }
        return result;
    }

    /**
     * Non-add-on options referenced by unpaid registration add-ons that are
     * either unrestricted or cover at least one of the given uncovered segments.
     */
    private static List<EventPaymentOptionSchema> computePendingSegmentCharges(
            List<EventPaymentOptionSchema> options, List<UIRegistrationAddOn> addOns, Set<Long> uncoveredSegmentIds)
    {
        // With nothing tentatively uncovered, even unrestricted unpaid options produce no charge.
        if (uncoveredSegmentIds.isEmpty())
            return List.of();
        List<EventPaymentOptionSchema> pending = new ArrayList<>();
        for (UIRegistrationAddOn a : addOns)
        {
            // Rows with paid null or false are pending candidates, the inverse of the paid test in
            // computePaidCoveredSegmentIds.
            if (Boolean.TRUE.equals(a.getPaid()))
                continue;
            for (EventPaymentOptionSchema opt : options)
            {
                if (Objects.equals(opt.getId(), a.getPaymentOptionId()) && !Boolean.TRUE.equals(opt.getIsAddOn()))
                {
                    List<Long> segIds = opt.getSegmentIds();
                    // Unrestricted options are always pending while any segment is uncovered;
                    // restricted ones only if they overlap an uncovered id.
                    if (segIds == null || segIds.isEmpty())
                    {
                        pending.add(opt);
                    }
                    else
                    {
                        boolean covers = false;
                        for (Long id : segIds)
                        {
                            if (uncoveredSegmentIds.contains(id))
                            {
                                covers = true;
                                break;
                            }
                        }
                        if (covers)
                            pending.add(opt);
                    }
                    break;
                }
            }
        }
        return Collections.unmodifiableList(pending);
    }

    private static boolean isAnyEntryOptionOnline(List<EventPaymentOptionSchema> options, List<Long> entryOptionIds)
    {
        for (Long entryOptionId : entryOptionIds)
        {
            for (EventPaymentOptionSchema opt : options)
            {
                if (Objects.equals(opt.getId(), entryOptionId))
                {
                    // The first matching option decides for each id; a type other than "ON",
                    // including null, is not online.
                    if ("ON".equals(opt.getType()))
                    {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    private static List<AddOnState> computeAddOnStates(
            List<EventPaymentOptionSchema> options, List<UIRegistrationAddOn> addOns, Set<Long> persistedIds)
    {
        List<AddOnState> states = new ArrayList<>();
        for (EventPaymentOptionSchema opt : options)
        {
            // Only true add-on options get a row; each option appears once, in option-list order,
            // however many registration rows reference it.
            if (!Boolean.TRUE.equals(opt.getIsAddOn()))
                continue;
            boolean hasAnyUnpaid = false;
            boolean hasAnyPaid = false;
            for (UIRegistrationAddOn a : addOns)
            {
                if (!Objects.equals(a.getPaymentOptionId(), opt.getId()))
                    continue;
                if (Boolean.TRUE.equals(a.getPaid()))
                    hasAnyPaid = true;
                else
                    hasAnyUnpaid = true;
            }
            // persistedIds must be non-null here; a null set fails on contains.
            boolean planned = persistedIds.contains(opt.getId());
            boolean disabled = false;
            boolean checked = planned;
            // Paid with nothing unpaid locks the row checked and disabled. A mix of paid and
            // unpaid rows stays editable and follows persistedIds.
            if (!hasAnyUnpaid && hasAnyPaid)
            {
                checked = true;
                disabled = true;
            }
            states.add(new AddOnState(opt, checked, disabled));
        }
        return Collections.unmodifiableList(states);
    }
}
