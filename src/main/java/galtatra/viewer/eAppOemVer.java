/*
 * Enumerates app OEM variants, starting with an unknown value.
 */
package galtatra.viewer;

enum eAppOemVer {
    eAppOemVerUnknown,
    eAppOemVerArtnix,
    eAppOemVerWh,
    eAppOemVerBtnc,
}
