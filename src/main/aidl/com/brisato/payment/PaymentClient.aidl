package com.brisato.payment;

parcelable PaymentClient;
