package de.lorvenix.portal.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

// Beacon store: internal id -> beacon, "UUID/major/minor" -> internal id
public class Beacons implements Serializable {

    public Map<String, Beacon> map = new HashMap<>();

    public Map<String, String> extId2intIdMap = new HashMap<>();
}
