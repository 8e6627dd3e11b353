/*
 * Interprets one setting: "No", in any case, turns off computing the value, and "NoCheck" turns
 * off checking it.
 */
package it.quarozo.apps.generic;

public class Impronta {

  private String propertyImpostazione=null;

    public Impronta(String property) {
        propertyImpostazione=property;
    }

    public boolean getCalcoloImprontaDisattivato() {
        return propertyImpostazione.equalsIgnoreCase("No");
    }

    public boolean getVerificaImprontaDisattivata() {
       return propertyImpostazione.equalsIgnoreCase("NoCheck");
    }
}
