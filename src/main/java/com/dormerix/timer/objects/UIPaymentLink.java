package com.dormerix.timer.objects;

import com.dormerix.model.CreatePaymentLinkRequestSchema;

/** Holds data for a new payment link */
public class UIPaymentLink {
    /**
     * A fresh local id is created per instance, so two links for the same entry never share an id.
     */
    private final ID id; // for listing purposes, AND nominal "create"
    private final ID entryId; // for listing purposes as submitted by the user 
    private final String email; // for listing purposes as submitted by the user
    private final String phone; // for listing purposes as submitted by the user

    private final CreatePaymentLinkRequestSchema createSchema; // for exporting to server

    private UIPaymentLink() {
        this.id = null;
        this.entryId = null;
        this.email = null;
        this.phone = null;
        this.createSchema = null;
    }

    public UIPaymentLink(ID entryId, String email, String phone) {
        this.id = ID.createLocal();
        this.entryId = entryId;
        this.email = email;
        this.phone = phone;
        this.createSchema = new CreatePaymentLinkRequestSchema();
        // Throws if entryId itself is null; an entry with no server id yet is sent without one.
        if (entryId.id != null) {
            createSchema.setEntryId(entryId.id); // only for existing entries
        }
        // Email and phone are copied once; the schema is not kept in step with later changes.
        createSchema.setEmail(email);
        createSchema.setPhone(phone);
    }

    public ID getId() { return id; }
    public ID getEntryId() { return entryId; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public CreatePaymentLinkRequestSchema getCreateSchema() {
        return createSchema;
    }
}
