/*
 * Wraps one add-on of a registration, backed either by a server RegistrationAddOnSchema or by a
 * pending CreateAddOnSchema whose paid flag is held apart in unsavedPaid. It keeps ID values for
 * itself and its registration, plus the payment option id. getPaid and setPaid route to the server
 * schema when present and to unsavedPaid when pending. updateFromServer replaces the pending state
 * with the server schema and moves any pending paid flag into it.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateAddOnSchema;
import com.dormerix.model.RegistrationAddOnSchema;

import org.jetbrains.annotations.NotNull;

public class UIRegistrationAddOn {
    private RegistrationAddOnSchema addOn = null;
    private CreateAddOnSchema unsavedAddOn = null;
    /**
     * Starts false in the pending constructor and is cleared by updateFromServer; toCreate does
     * not include it.
     */
    private Boolean unsavedPaid = null;

    @NotNull
    private ID id = null;
    private ID registrationId = null;
    private Long paymentOptionId = null;

    private UIRegistrationAddOn() {
        addOn = null;
        unsavedAddOn = null;
        unsavedPaid = null;

        id = null;
        registrationId = null;
        paymentOptionId = null;
    }

    public UIRegistrationAddOn(RegistrationAddOnSchema from, ID registrationId) {
        addOn = from;
        unsavedAddOn = null;

        // unsavedPaid keeps its null initializer here, so the server schema alone supplies paid.
        id = new ID(from.getId());
        this.registrationId = registrationId;
        paymentOptionId = from.getPaymentOptionId();
    }

    public UIRegistrationAddOn(ID id, ID registrationId, Long paymentOptionId) {
        addOn = null;
        // The create schema carries only the payment option id.
        unsavedAddOn = new CreateAddOnSchema().paymentOptionId(paymentOptionId);
        unsavedPaid = false;

        this.id = id;
        this.registrationId = registrationId;
        this.paymentOptionId = paymentOptionId;
    }

    public static UIRegistrationAddOn createNew(ID registrationId, Long paymentOptionId) {
        return new UIRegistrationAddOn(ID.createLocal(), registrationId, paymentOptionId);
    }


    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public ID getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(ID registrationId) {
        this.registrationId = registrationId;
    }

    public Long getPaymentOptionId() {
        return paymentOptionId;
    }

    public Boolean getPaid() {
        // A server add-on returns the schema's value, which may be null. Without either schema,
        // this returns false.
        if (addOn != null)
            return addOn.getPaid();
        else if (unsavedAddOn != null)
            return unsavedPaid;
        else
            return false;
    }

    public void setPaid(Boolean paid) {
        // Writes to whichever side is present; with neither schema set, the value is dropped.
        if (addOn != null)
            addOn.setPaid(paid);
        if (unsavedAddOn != null)
            unsavedPaid = paid;
    }

    public boolean isSaved() {
        return id.id != null;
    }

    public CreateAddOnSchema toCreate() {
        // A pending add-on returns its stored schema itself; otherwise a new schema is built with
        // only the payment option id.
        if (unsavedAddOn != null)
            return unsavedAddOn;
        else
            return new CreateAddOnSchema().paymentOptionId(paymentOptionId);
    }

    public RegistrationAddOnSchema getAddOn() {
        return addOn;
    }

    public void updateFromServer(RegistrationAddOnSchema fromServer) {
        addOn = fromServer;
        unsavedAddOn = null;
        // A pending add-on's local paid flag is kept (the create does not send it; the edit that
        // follows does); after that, paid comes from the server schema.
        if (unsavedPaid != null)
            addOn.setPaid(unsavedPaid);
        unsavedPaid = null;

        // id and payment option now come from the server, so equality and local checks on the old
        // ID no longer apply.
        id = new ID(addOn.getId());
        paymentOptionId = addOn.getPaymentOptionId();
    }

    public void updateFrom(UIRegistrationAddOn addOn) {
        // Copies every field except id, and the schema objects are shared with the source rather
        // than copied.
        this.addOn = addOn.addOn;
        unsavedAddOn = addOn.unsavedAddOn;
        unsavedPaid = addOn.unsavedPaid;

        registrationId = addOn.registrationId;
        paymentOptionId = addOn.paymentOptionId;
    }

    public String toReadable() {
        // For example, "Add-on (paymentOption=3, registration=" followed by the registration ID's
        // string form and ")".
        return "Add-on (paymentOption=" + paymentOptionId + ", registration=" + registrationId + ")";
    }
}
