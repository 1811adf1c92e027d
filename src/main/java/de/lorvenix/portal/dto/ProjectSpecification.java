/*
 * Holds a project's name, its colours and its component references, exposed through getters only.
 * Any field left unset reads as null.
 */
package de.lorvenix.portal.dto;

import de.lorvenix.portal.dto.component.ComponentReference;

import java.io.Serializable;
import java.util.List;

public class ProjectSpecification implements Serializable {

    private String name;

    private AppColor appColor;

    private List<ComponentReference> components;

    public String getName() {
        return name;
    }

    public AppColor getAppColor() {
        return appColor;
    }

    public List<ComponentReference> getComponents() {
        return components;
    }
}
