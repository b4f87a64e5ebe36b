package com.rennonor.SchoolDiary.pojo

import com.rennonor.SchoolDiary.services.models.OrderDeliverToFieldRequest

/**
 * A filled deliver-to field as the Flutter form sends it: {"name", "value"}.
 */
typealias DeliverToField = OrderDeliverToFieldRequest
