/*
 * Declares a final class with no fields, methods or behavior.
 */
package games.my.mrgs.billing.catappult.internal;

public final class CatappultBillingInternal
{
}
