package com.brisato.payment;

parcelable BrisatoAccount;
