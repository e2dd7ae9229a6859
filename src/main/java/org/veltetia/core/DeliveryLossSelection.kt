package org.veltetia.core

/** Determina qué elementos pueden declararse como perdidos. */
object DeliveryLossSelection {

    /** Solo los estados elegible, entregado o no disponible pueden declararse. */
    fun canDeclare(item: DeliveryItemInfo) = item.state in listOf("eligible", "delivered", "unavailable")

    /** Conserva de la selección solo los id de elementos que aún pueden declararse. */
    fun reconcile(selected: Set<String>, items: List<DeliveryItemInfo>) =
        selected.intersect(items.filter(::canDeclare).map { it.id }.toSet())
}
