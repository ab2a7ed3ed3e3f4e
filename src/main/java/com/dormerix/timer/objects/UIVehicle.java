/*
 * Wraps one vehicle for display in lists, either a saved GetVehicleSchema or an unsaved
 * CreateVehicleSchema, or a header row that holds neither. Each getter reads the saved schema
 * first and falls back to the unsaved one, returning null for headers. toCreate and
 * convertCreateToGet move field values between the two schema shapes.
 * updateFrom(UpdateVehicleSchema) edits whichever schemas are present. toString builds the display
 * text. Equality and hashing depend only on the id, so a row keeps its identity after its fields
 * change.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.model.UpdateVehicleSchema;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import org.apache.commons.text.WordUtils;

public class UIVehicle {
    /**
     * Saved form; when it is set, getters and toCreate use it ahead of unsavedVehicle.
     */
    private  GetVehicleSchema vehicle;
    private CreateVehicleSchema unsavedVehicle;
    private ID id;
    /**
     * True only for rows made by sectionHeader; toString then returns sectionTitle instead of
     * vehicle text.
     */
    @Getter
    private boolean sectionHeader;
    private String sectionTitle;

    /**
     * Used only for header rows, so both schemas stay null and every field getter returns null.
     */
    private UIVehicle() {
        vehicle = null;
        id = null;
    }

    public static UIVehicle sectionHeader(String title) {
        UIVehicle v = new UIVehicle();
        v.id = ID.createLocal();
        v.sectionHeader = true;
        v.sectionTitle = title;
        return v;
    }

    /**
     * Both headers are added even when a list is null or empty, so the result always has at least
     * two rows, with competitor rows before global ones.
     */
    public static List<UIVehicle> buildSectionedList(
        List<UIVehicle> competitorVehicles,
        List<UIVehicle> globalVehicles
    ) {
        List<UIVehicle> result = new ArrayList<>();
        result.add(sectionHeader("Competitor's Vehicles"));
        if (competitorVehicles != null)
            result.addAll(competitorVehicles);
        result.add(sectionHeader("Global Vehicles"));
        if (globalVehicles != null)
            result.addAll(globalVehicles);
        return result;
    }

    /**
     * Takes its id from the saved schema, so vehicle must not be null.
     */
    public UIVehicle(GetVehicleSchema vehicle) {
        this.vehicle = vehicle;
        this.unsavedVehicle = null;
        this.id = new ID(vehicle.getId());
    }

    public UIVehicle(GetVehicleSchema vehicle, ID id) {
        this.vehicle = vehicle;
        this.unsavedVehicle = null;
        this.id = id;
    }

    public UIVehicle(CreateVehicleSchema unsavedVehicle, ID id) {
        this.vehicle = null;
        this.unsavedVehicle = unsavedVehicle;
        this.id = id;
    }


    /**
     * Copies references, not contents, so both rows then share the same schema objects and later
     * edits through either one show in both; the header flag and title are not copied.
     */
    public void updateFrom(UIVehicle n) {
        this.vehicle = n.vehicle;
        this.unsavedVehicle = n.unsavedVehicle;
        this.id = n.id;
    }

    /**
     * Writes the same editable fields into each schema that is present. Competitor id and id are
     * left unchanged.
     */
    public void updateFrom(UpdateVehicleSchema schema) {
        if (vehicle != null) {
            vehicle.color(schema.getColor())
                .year(schema.getYear())
                .make(schema.getMake())
                .model(schema.getModel())
                .licensePlate(schema.getLicensePlate())
                .number(schema.getNumber())
                .numberDisplay(schema.getNumberDisplay())
                .numberAlternate(schema.getNumberAlternate())
                .numberAlternateDisplay(schema.getNumberAlternateDisplay())
                .numberAlternateTwo(schema.getNumberAlternateTwo())
                .numberAlternateTwoDisplay(schema.getNumberAlternateTwoDisplay());
        }
        if (unsavedVehicle != null) {
            unsavedVehicle.color(schema.getColor())
                .year(schema.getYear())
                .make(schema.getMake())
                .model(schema.getModel())
                .licensePlate(schema.getLicensePlate())
                .number(schema.getNumber())
                .numberDisplay(schema.getNumberDisplay())
                .numberAlternate(schema.getNumberAlternate())
                .numberAlternateDisplay(schema.getNumberAlternateDisplay())
                .numberAlternateTwo(schema.getNumberAlternateTwo())
                .numberAlternateTwoDisplay(schema.getNumberAlternateTwoDisplay());
        }
    }

    /**
     * A saved vehicle gives a new schema without its id; an unsaved one is returned as the same
     * object, so callers that change it also change this row. Headers give null.
     */
    public CreateVehicleSchema toCreate() {
        if (vehicle != null) {
            return new CreateVehicleSchema()
                .color(vehicle.getColor())
                .competitorId(vehicle.getCompetitorId())
                .year(vehicle.getYear())
                .make(vehicle.getMake())
                .model(vehicle.getModel())
                .licensePlate(vehicle.getLicensePlate())
                .number(vehicle.getNumber())
                .numberDisplay(vehicle.getNumberDisplay())
                .numberAlternate(vehicle.getNumberAlternate())
                .numberAlternateDisplay(vehicle.getNumberAlternateDisplay())
                .numberAlternateTwo(vehicle.getNumberAlternateTwo())
                .numberAlternateTwoDisplay(vehicle.getNumberAlternateTwoDisplay());
        }
        else if (unsavedVehicle != null)
            return unsavedVehicle;
        else
            return null;
    }

    /**
     * Builds the saved form from an unsaved schema plus the id it was given, copying competitor id
     * and every field the other conversions use.
     */
    public static GetVehicleSchema convertCreateToGet(long id, CreateVehicleSchema schema) {
        return new GetVehicleSchema()
            .id(id)
            .color(schema.getColor())
            .competitorId(schema.getCompetitorId())
            .year(schema.getYear())
            .make(schema.getMake())
            .model(schema.getModel())
            .licensePlate(schema.getLicensePlate())
            .number(schema.getNumber())
            .numberDisplay(schema.getNumberDisplay())
            .numberAlternate(schema.getNumberAlternate())
            .numberAlternateDisplay(schema.getNumberAlternateDisplay())
            .numberAlternateTwo(schema.getNumberAlternateTwo())
            .numberAlternateTwoDisplay(schema.getNumberAlternateTwoDisplay());
    }

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public Integer getNumber() {
        if (vehicle != null) {
            return vehicle.getNumber();
        }
        else if (unsavedVehicle != null) {
            return unsavedVehicle.getNumber();
        }
        else
            return null;
    }

    /**
     * Unlike the other getters, a saved vehicle with no competitor id falls through to the unsaved
     * schema instead of returning its null.
     */
    public ID getCompetitorId() {
        if (vehicle != null) {
            Long cid = vehicle.getCompetitorId();
            if (cid != null)
                return new ID(cid);
        }
        if (unsavedVehicle != null) {
            Long cid = unsavedVehicle.getCompetitorId();
            if (cid != null)
                return new ID(cid);
        }
        return null;
    }

    /**
     * Returns null both when there is no competitor id and when the state map has no entry for it.
     */
    public UICompetitor getCompetitor(EventState state) {
        ID id = getCompetitorId();
        if (id == null)
            return null;
        else {
            return state.competitorsById.get(id);
        }
    }

    public String getColor() {
        if (vehicle != null) {
            return vehicle.getColor();
        }
        else if (unsavedVehicle != null) {
            return unsavedVehicle.getColor();
        }
        else
            return null;
    }

    public String getMake() {
        if (vehicle != null) {
            return vehicle.getMake();
        }
        else if (unsavedVehicle != null) {
            return unsavedVehicle.getMake();
        }
        else
            return null;
    }

    public String getModel() {
        if (vehicle != null) {
            return vehicle.getModel();
        }
        else if (unsavedVehicle != null) {
            return unsavedVehicle.getModel();
        }
        else
            return null;
    }

    public Integer getYear() {
        if (vehicle != null) {
            return vehicle.getYear();
        }
        else if (unsavedVehicle != null) {
            return unsavedVehicle.getYear();
        }
        else
            return null;
    }

    /**
     * Joins color, year, make and model with single spaces, skipping empty parts. Example: color
     * "dark blue", year 2019, make "bmw", model "m3" gives "Dark Blue 2019 BMW M3". A vehicle with
     * no usable fields gives an empty string.
     */
    public String toString() {
        if (sectionHeader)
            return sectionTitle;
        String color = getColor();
        String make = getMake();
        String model = getModel();
        Integer year = getYear();
        StringBuilder sb = new StringBuilder();

        boolean hasColor = (color != null && !color.isEmpty());
        boolean hasMake = (make != null && !make.isEmpty());
        boolean hasModel = (model != null && !model.isEmpty());
        // A year of zero or less counts as missing.
        boolean hasYear = (year != null && year > 0);

        boolean hasPreceeding = false;
        if (hasColor) {
            String capColor = WordUtils.capitalizeFully(color);
            if (!capColor.isEmpty()) {
                sb.append(capColor);
                hasPreceeding = true;
            }
        }

        if (hasYear) {
            if (hasPreceeding)
                sb.append(' ');
            sb.append(year);
            hasPreceeding = true;
        }

        if (hasMake) {
            if (hasPreceeding)
                sb.append(' ');
            // Makes shorter than four characters are treated as acronyms and uppercased; longer
            // ones are title-cased, so "toyota" becomes "Toyota".
            if (make.length() < 4)
                sb.append(make.toUpperCase());
            else
                sb.append(WordUtils.capitalizeFully(make));
            hasPreceeding = true;
        }

        if (hasModel) {
            if (hasPreceeding)
                sb.append(' ');
            // Models that are already all uppercase keep their form, so "GT500" stays as it is,
            // while "mustang" becomes "Mustang".
            if (model.length() < 4)
                sb.append(model.toUpperCase());
            else if (model.toUpperCase().equals(model))
                sb.append(model);
            else
                sb.append(WordUtils.capitalizeFully(model));
        }
        String text = sb.toString();
        return text;
    }

    /**
     * Lets callers show a missing vehicle as "N/A" without their own null check.
     */
    public static String displayString(UIVehicle vehicle) {
        if (vehicle != null)
            return vehicle.toString();
        else
            return "N/A";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIVehicle uiVehicle = (UIVehicle) o;
        // Two section headers are equal only if they share the same id object or equal ids.
        return Objects.equals(id, uiVehicle.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
