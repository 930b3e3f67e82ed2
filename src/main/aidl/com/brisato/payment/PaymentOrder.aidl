package com.brisato.payment;

parcelable PaymentOrder;
