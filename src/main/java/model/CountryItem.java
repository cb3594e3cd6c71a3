package model;

public class CountryItem {
}
